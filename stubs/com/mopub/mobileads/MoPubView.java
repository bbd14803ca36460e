// Stand-in for MoPub's MoPubView (the real SDK is not served here): a plain FrameLayout whose load answers loaded on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener mBannerAdListener;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad unit id is dropped here, where MoPub's MoPubView keeps it for its ad requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        mHandler.post(() -> {
            if (mBannerAdListener != null) {
                mBannerAdListener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mBannerAdListener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
