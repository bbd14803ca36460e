package dev.seltadex.apps.anexplorer.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dev.seltadex.apps.anexplorer.misc.Utils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

public class DirectoryView extends FrameLayout {
    public int mWidth;
    public float mPosition = 0;

    public DirectoryView(Context context) {
        super(context);
    }

    public DirectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the horizontal offset of this view as a fraction of its width.
     */
    public float getPosition() {
        return mPosition;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        // Reapplies the position because the pixel width it scales by has changed. Before the
        // first layout mWidth is 0, so X stays 0. Width 1080 with position 0.5 gives X 540.
        setPosition(mPosition);
    }

    /**
     * Sets the horizontal offset of this view as a fraction of its width.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setPosition(float position) {
        mPosition = position;
        setX(mWidth > 0 ? mWidth * mPosition : 0);

        // translationZ exists only from Lollipop on.
        if (Utils.hasLollipop()) {
            // Elevate views when sliding out
            if (mPosition != 0) {
                setTranslationZ(getResources().getDimensionPixelSize(R.dimen.dir_elevation));
            } else {
                setTranslationZ(0);
            }
        }
    }
}
