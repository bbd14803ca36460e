/*
 * Keeps interstitial ad presenters per presenter key in a lazily created singleton, split into a
 * pending map and a shown map. Presenters are added with pushAdPresenter. A CustomAdCallback
 * created for a key destroys and removes that key's presenter when the ad errors or closes.
 * pushAdPresenter and removeAndDestroyAdPresenter change the maps while holding the controller's
 * lock.
 */
package com.welvelix.common.ad;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.AdPresenter;
import com.welvelix.common.ad.presenter.InterstitialAdPresenter;
import com.welvelix.common.ad.presenter.callback.InterstitialAdCallbackAdapter;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdController {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    @SuppressLint({"StaticFieldLeak"})
    public static InterstitialAdController gInstance;
    public final Map<String, InterstitialAdPresenter> mAdPresenterMap = new HashMap<>();
    public final Map<String, InterstitialAdPresenter> mShownAdPresenterMap = new HashMap<>();
    public Context mAppContext;

    class CustomAdCallback extends InterstitialAdCallbackAdapter {
        public String mAdPresenterStr;

        public CustomAdCallback(String adPresenterStr) {
            mAdPresenterStr = adPresenterStr;
        }

        @Override
        public void onAdError() {
            removeAndDestroyAdPresenter(mAdPresenterStr);
        }

        @Override
        public void onAdClosed() {
            removeAndDestroyAdPresenter(mAdPresenterStr);
        }
    }

    /**
     * Keeps the application context rather than the passed one, so the singleton does not hold an
     * activity.
     */
    public InterstitialAdController(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static InterstitialAdController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (InterstitialAdController.class) {
                if (gInstance == null) {
                    gInstance = new InterstitialAdController(context);
                }
            }
        }
        return gInstance;
    }

    public final void pushAdPresenter(String adPresenterStr, InterstitialAdPresenter interstitialAdPresenter) {
        synchronized (this) {
            mAdPresenterMap.put(adPresenterStr, interstitialAdPresenter);
        }
    }

    /**
     * Destroys the presenter found in the pending map or, if it is absent there, in the shown map,
     * using the application context, then removes the key from both maps. An unknown key changes
     * nothing.
     */
    public final void removeAndDestroyAdPresenter(String adPresenterStr) {
        synchronized (this) {
            AdPresenter presenter = mAdPresenterMap.get(adPresenterStr);
            if (presenter == null) {
                presenter = mShownAdPresenterMap.get(adPresenterStr);
            }
            if (presenter != null) {
                presenter.destroy(mAppContext);
            }
            mAdPresenterMap.remove(adPresenterStr);
            mShownAdPresenterMap.remove(adPresenterStr);
        }
    }
}
