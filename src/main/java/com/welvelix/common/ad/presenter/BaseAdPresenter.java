/*
 * Runs an ordered fallback over an array of ad providers. loadAd checks destroy state and show
 * policy, installs an inner callback and starts at index 0. loadAdOfIndex skips providers whose
 * callback cannot be set and hands each other provider to the subclass's doLoadAd. Provider
 * callbacks call tryLoadNextProvider on failure, which advances mAdProviderIndex until it passes
 * the array end and onAdError is raised. The subclass callbacks set mIsLoaded to true.
 * mAdProviderIndex is left pointing at the provider that loaded, which getLoadedProvider and
 * repeated loadAd calls rely on.
 */
package com.welvelix.common.ad.presenter;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.AdRemoteConfigHelper;
import com.welvelix.common.ad.AdShowPolicyHelper;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.presenter.callback.AdCallback;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.track.EasyTracker;

public abstract class BaseAdPresenter<PresenterCallback extends AdCallback> implements AdPresenter<PresenterCallback> {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    public String mAdPresenterStr;
    public PresenterCallback mAdCallback;

    /**
     * 当前广告是否已经destroy，如果destroy，就不需要自动load下一个provider了
     */
    public boolean mIsDestroyed;

    /**
     * Tried in array order, so index 0 has the highest priority. Must be non-null before loadAd,
     * because loadAdOfIndex reads its length without a check.
     */
    public AdProvider[] mAdProviders;

    /**
     * Volatile so a write from a callback thread is seen by later loadAd calls on another thread.
     */
    public volatile boolean mIsLoading;

    public volatile boolean mIsLoaded;

    public Context mAppContext;

    public BaseAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders) {
        // The application context is kept rather than the one passed in, so a presenter never
        // holds an Activity; context must be non-null.
        mAppContext = context.getApplicationContext();
        mAdPresenterStr = adPresenterStr;
        mAdProviders = adProviders;
    }

    /**
     * Replaced on every loadAd call that passes the destroy and policy checks, even when that call
     * then stops because a load is already running.
     */
    public AdLoadInnerCallback mAdLoadInnerCallback;

    /**
     * 将子provider回调传递给自己的回调。
     */
    public abstract boolean setAdProviderCallback(AdProvider adProvider);

    public void loadAd(final Context context) {
        gDebug.d("loadAd, AdPresenterStr: " + mAdPresenterStr);
        if (mIsDestroyed) {
            gDebug.w("Is destroyed already. just return");
            return;
        }

        if (!AdShowPolicyHelper.shouldShow(mAdPresenterStr)) {
            return;
        }

        // The callback captures this call's context, and every later fallback step loads with it.
        mAdLoadInnerCallback = new AdLoadInnerCallback() {
            @Override
            public void tryLoadNextProvider(String message) {
                gDebug.d(message);
                mAdProviderIndex++;
                loadAdOfIndex(context, mAdProviderIndex);
            }

            @Override
            public void onAdShown() {
                if (mAdCallback != null) {
                    mAdCallback.onAdShown();
                }
            }
        };
        // The inner callback is installed before this return, so a later failure of the running
        // provider advances the chain using the newest caller's context.
        if (mIsLoading) {
            gDebug.d("Is loading ad, wait for the loading");
            return;
        }

        if (mIsLoaded) {
            // 如果已经加载过了，就不要重复加载了， 调用loaded，
            gDebug.d("Already loaded. Just call the onAdLoaded of the Presenter callback");

            if (mAdCallback != null) {
                // mAdProviderIndex still points at the provider that loaded, so its ad type is
                // reported again without a new request.
                if (mAdProviders[mAdProviderIndex] != null) {
                    mAdCallback.onAdLoaded(mAdProviders[mAdProviderIndex].getAdType());
                }
            }
            return;
        }

        // Tracked once when a fresh load starts; loadAdOfIndex tracks again when every provider
        // has failed.
        trackAd("");

        mIsLoaded = false;
        mIsLoading = true;

        // Each fresh load restarts from the first provider.
        mAdProviderIndex = 0;
        loadAdOfIndex(context, mAdProviderIndex);
    }

    public int mAdProviderIndex;

    /**
     * index must be non-negative, and callers pass mAdProviderIndex so the parameter and the field
     * stay equal. With 3 providers, index 3 means all have been tried: flags are cleared,
     * onAdError fires and tracking runs.
     */
    public final void loadAdOfIndex(Context context, int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Argument index should not be negative. Index: " + index);
        }

        if (index >= mAdProviders.length) {
            gDebug.w("All providers has been tried to load, no one succeeded. AdPresenter: " + mAdPresenterStr);
            mIsLoading = false;
            mIsLoaded = false;

            if (mAdCallback != null) {
                mAdCallback.onAdError();
            }

            trackAd("");

            return;
        }

        AdProvider adProvider = mAdProviders[index];

        // A rejected provider is skipped at once by recursion, which adds one stack frame per
        // consecutive rejection.
        if (!setAdProviderCallback(adProvider)) {
            // 设置回调失败，就尝试load next
            mAdProviderIndex++;
            loadAdOfIndex(context, mAdProviderIndex);
            return;
        }

        doLoadAd(context, adProvider);
    }

    /**
     * checkDataProvider runs before mDataProvider is read for the region. The event is sent only
     * when remote config enables tracking for this presenter and region, with false as the
     * default. Its name is extra, an underscore and the presenter string; for example, extra "X"
     * with presenter "P" gives "X_P".
     */
    public final void trackAd(String extra) {
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        String region = adConfigController.mDataProvider.getRegion();

        // 是否追踪AdPresenter广告
        boolean trackAdPresenterEnabled = AdRemoteConfigHelper.isTrackAdPresenterEnabled(mAdPresenterStr, region, false);
        if (!trackAdPresenterEnabled) {
            return;
        }

        String name = extra + "_" + mAdPresenterStr;
        EasyTracker tracker = EasyTracker.getInstance();
        tracker.sendEvent(name, null);
    }

    /**
     * 当前正在使用的adProvider
     *
     * @return 返回正在使用的AdProvider
     */
    public AdProvider getLoadedProvider() {
        // Returns null before any provider has loaded and after the list is exhausted, since both
        // leave mIsLoaded false.
        if (!mIsLoaded) {
            gDebug.w("Is not loaded");
            return null;
        }

        if (mAdProviders == null) {
            gDebug.d("AdProviders is null");
            return null;
        }

        return mAdProviders[mAdProviderIndex];
    }

    /**
     * 每种AdPresenter需要有自己的loadAd实现。
     */
    public abstract void doLoadAd(Context context, AdProvider adProvider);

    public void setAdCallback(PresenterCallback adCallback) {
        mAdCallback = adCallback;
    }
}
