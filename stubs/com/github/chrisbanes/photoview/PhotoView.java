// Stand-in for PhotoView's PhotoView (the real library is only on JitPack, not served here): a plain ImageView showing its drawable, without zoom gestures.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    /**
     * Only a Context constructor exists, unlike the real PhotoView, which also takes an
     * AttributeSet for inflation from XML.
     */
    public PhotoView(Context context) {
        super(context);
    }
}
