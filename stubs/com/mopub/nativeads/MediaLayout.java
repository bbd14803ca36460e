// Stand-in for MoPub's MediaLayout (the real SDK is not served here): a plain FrameLayout for the ad's media.
package com.mopub.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaLayout extends FrameLayout {
    /**
     * Only this three-argument constructor exists, so inflating from XML, which calls the
     * two-argument one, fails here; MoPub's MediaLayout has that constructor too.
     */
    public MediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
