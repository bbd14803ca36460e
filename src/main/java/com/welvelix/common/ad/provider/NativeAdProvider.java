/*
 * Abstract base for native ad providers that turns ad-network events into a single loaded or
 * failed result for the provider callback. loadAd refuses to run after destroy or while a request
 * is already in flight, then resets the load flags and hands off to the subclass's fetchAd. The
 * subclass reports progress through mNativeAdEventReporter: onAdLoading starts timing and the
 * timeout timer, and onAdLoaded stops it, records the request time and fetches the ad data. That
 * data is then either reported at once or passed to onAdLoadedWithNativeAdsData, which may first
 * preload the icon and cover image. The result is reported only when every requested preload has
 * succeeded, and the first preload failure fails the whole load.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;
import android.os.SystemClock;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdResourceType;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.model.ViewIdsForAdProvider;
import com.welvelix.common.ad.provider.callback.AdResourcePreloadConfig;
import com.welvelix.common.ad.provider.callback.NativeAdProvideCallback;
import com.welvelix.common.ad.provider.eventreporter.NativeAdEventReporter;
import com.welvelix.common.ad.provider.model.NativeAdData;
import com.welvelix.common.ad.resourceload.AdResourceLoadController;
import com.welvelix.common.ad.resourceload.AdResourceLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * Native AD provider.
 */
public abstract class NativeAdProvider extends BaseAdProvider<NativeAdProvideCallback, NativeAdEventReporter> {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Set from getNativeAdData in the reporter's onAdLoaded and handed to the callback by
     * onAdFetched; it can be null when the provider inflates its own layout.
     */
    public NativeAdData mLoadedAdData;

    /**
     * When this is null, onAdLoadedWithNativeAdsData preloads nothing and reports the ad as loaded
     * straight away.
     */
    public AdResourcePreloadConfig mAdResourceLoadConfig;

    public int mLayoutResId;

    // The view ids in mLayoutResId that the ad is bound to
    public ViewIdsForAdProvider mAdProviderViewIds;

    /**
     * Each flag is true while its preload is pending; each preload callback clears its own flag
     * after handling the result.
     */
    public boolean mIsLoadingIcon = false;
    public boolean mIsLoadingImg = false;

    /**
     * onAdFetched and onAdFailToFetch clear mIsLoading, so a late preload result cannot report the
     * outcome a second time.
     */
    public boolean mIsLoading = false;
    public boolean mIsLoaded = false;

    public boolean mVideoStartMuted = true;

    // Time when ad fetching began.
    public long mAdFetchBeginTime;

    // Time when the ad was fetched.
    public long mLastAdFetchedTime;

    /**
     * Non-null from construction until destroy; reporter events check it so that events arriving
     * after destroy never reach the provider callback.
     */
    public NativeAdRequestCallback mRequestCallback;

    public NativeAdEventReporter mNativeAdEventReporter = new NativeAdEventReporterImpl();

    /**
     * Holds the resource types whose preload succeeded during the current load.
     */
    public Set<AdResourceType> mAdResourcePreloadedResult = new HashSet<>();

    public NativeAdProvider(Context context, AdProviderEntity adProviderEntity) {
        super(context, adProviderEntity);

        // Empty anonymous instance whose only role is to be non-null until destroy.
        mRequestCallback = new NativeAdRequestCallback() {};
    }

    public abstract boolean needPreloadCoverImage();

    @Override
    public void destroy(Context context) {
        // After this reset, a later loadAd returns early because mIsDestroyed is set, and late
        // reporter events find mRequestCallback null.
        stopRequestTimeoutTimer();
        mRequestCallback = null;

        mLastAdFetchedTime = 0;
        mAdFetchBeginTime = 0;

        mIsLoaded = false;
        mIsLoading = false;

        mIsDestroyed = true;

        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdType() {
        return "Native";
    }

    public abstract NativeAdData getNativeAdData();

    @Override
    public final void loadAd(Context context) {
        if (mIsDestroyed) {
            gDebug.w("Provider " + mAdProviderEntity + " is destroyed, cancel load Ad");
            return;
        }

        // A timed-out request has been reported failed and no longer counts as loading
        if (mIsLoading && !mIsRequestTimeout) {
            // A second call during a live request fails at once instead of starting another fetch,
            // and the pending request keeps running.
            gDebug.w("Is already in loading, cancel loadAds");
            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdFailedToLoad();
            }
            return;
        }

        // The flags are set before fetchAd so that a result delivered synchronously by the
        // subclass already sees mIsLoading as true.
        mIsLoading = true;
        mIsLoaded = false;
        // Clearing this stops successes from an earlier load from counting toward this load's
        // completion check.
        mAdResourcePreloadedResult.clear();

        fetchAd();
    }

    public abstract void fetchAd();

    public abstract String getCoverImageUrl();

    public boolean doesInflateLayoutInProvider() {
        return false;
    }

    public final void onAdFailToFetch() {
        if (mAdProviderCallback != null) {
            mAdProviderCallback.onAdFailedToLoad();
        }
        mIsLoading = false;
        mIsLoaded = true;
    }

    public final void onAdFetched() {
        if (mAdProviderCallback != null) {
            mAdProviderCallback.onAdLoaded(mLoadedAdData);
        }
        mIsLoading = false;
        mIsLoaded = true;
    }

    /**
     * Example: config wants both resources, the icon URL is present, the cover URL is null, so
     * only the icon is preloaded; on its success the cover term is false because mIsLoadingImg is
     * false, and onAdFetched runs.
     */
    public final void onAdLoadedWithNativeAdsData(NativeAdData nativeAdsData) {
        if (nativeAdsData == null) {
            gDebug.e("NativeAdData is null");
            onAdFailToFetch();
            return;
        }

        boolean shouldPreloadIcon = false;
        boolean shouldPreloadImg = false;

        if (mAdResourceLoadConfig != null) {
            gDebug.d("nativeAdsData.iconUrl:" + nativeAdsData.iconUrl);
            if (nativeAdsData.iconUrl != null
                    && mAdResourceLoadConfig.needPreload(AdResourceType.AdIcon)) {
                shouldPreloadIcon = true;
            }

            String adCoverUrl = getCoverImageUrl();
            if (needPreloadCoverImage() && adCoverUrl != null
                    && mAdResourceLoadConfig.needPreload(AdResourceType.AdCoverImage)) {
                shouldPreloadImg = true;
            }

            // The flags are set before either preload starts, so a callback that fires
            // synchronously already sees the other resource as pending.
            mIsLoadingIcon = shouldPreloadIcon;
            mIsLoadingImg = shouldPreloadImg;

            if (shouldPreloadIcon) {
                AdResourceLoadController.getInstance().preload(nativeAdsData.iconUrl, AdResourceType.AdIcon, new AdResourceLoader.AdResourcePreloadResultCallback() {
                    @Override
                    public void onSuccess(String url, AdResourceType adResourceType) {
                        gDebug.d("AdIcon preloaded");
                        mAdResourcePreloadedResult.add(adResourceType);
                        // allFetched stays false while a requested resource is still pending and
                        // missing from the result set.
                        boolean allFetched = !(needPreloadCoverImage() && mIsLoadingImg && mAdResourceLoadConfig.needPreload(AdResourceType.AdCoverImage) && !mAdResourcePreloadedResult.contains(AdResourceType.AdCoverImage));
                        if (mIsLoadingIcon && mAdResourceLoadConfig.needPreload(AdResourceType.AdIcon) && !mAdResourcePreloadedResult.contains(AdResourceType.AdIcon)) {
                            allFetched = false;
                        }
                        // If the other preload has already failed, mIsLoading is false and this
                        // success reports nothing.
                        if (allFetched && mIsLoading) {
                            gDebug.d("All is fetched");
                            onAdFetched();
                        }
                        mIsLoadingIcon = false;
                    }

                    @Override
                    public void onFailed(String url, AdResourceType adResourceType) {
                        gDebug.d("AdIcon preload failed");
                        // Only the first failure is reported; later preload results are ignored
                        // because mIsLoading is then false.
                        if (mIsLoading) {
                            onAdFailToFetch();
                        }
                        mIsLoadingIcon = false;
                    }
                });
            }

            gDebug.d("nativeAdsData.coverImageUrl:" + adCoverUrl);
            if (shouldPreloadImg) {
                AdResourceLoadController.getInstance().preload(adCoverUrl, AdResourceType.AdCoverImage, new AdResourceLoader.AdResourcePreloadResultCallback() {
                    @Override
                    public void onSuccess(String url, AdResourceType adResourceType) {
                        gDebug.d("AdCover preloaded");
                        mAdResourcePreloadedResult.add(adResourceType);
                        boolean allFetched = !(needPreloadCoverImage() && mIsLoadingImg && mAdResourceLoadConfig.needPreload(AdResourceType.AdCoverImage) && !mAdResourcePreloadedResult.contains(AdResourceType.AdCoverImage));
                        if (mIsLoadingIcon && mAdResourceLoadConfig.needPreload(AdResourceType.AdIcon) && !mAdResourcePreloadedResult.contains(AdResourceType.AdIcon)) {
                            allFetched = false;
                        }
                        if (allFetched && mIsLoading) {
                            gDebug.d("All is fetched");
                            onAdFetched();
                        }
                        mIsLoadingImg = false;
                    }

                    @Override
                    public void onFailed(String url, AdResourceType adResourceType) {
                        gDebug.d("AdCover preload failed");
                        if (mIsLoading) {
                            onAdFailToFetch();
                        }
                        mIsLoadingImg = false;
                    }
                });
            }
        }

        // Reports here when nothing needed preloading or both preloads finished synchronously;
        // otherwise the preload callbacks report the result.
        if (!mIsLoadingImg && !mIsLoadingIcon && mIsLoading) {
            onAdFetched();
        }
    }

    protected class NativeAdEventReporterImpl implements NativeAdEventReporter {

        public NativeAdEventReporterImpl() {
        }

        @Override
        public void onAdLoading() {
            // elapsedRealtime is monotonic, so the measured duration is not affected by wall-clock
            // changes.
            mAdFetchBeginTime = SystemClock.elapsedRealtime();
            startRequestTimeoutTimer();
            trackAdRequest();
        }

        @Override
        public void onAdLoaded() {
            // A load that arrives after the request timed out is dropped without touching any
            // state.
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            stopRequestTimeoutTimer();
            trackAdLoaded();

            mIsLoaded = true;

            mLastAdFetchedTime = SystemClock.elapsedRealtime();
            // Track request time
            if (mAdFetchBeginTime > 0) {
                long requestTime = mLastAdFetchedTime - mAdFetchBeginTime;
                if (requestTime > 0) {
                    trackRequestTime(requestTime);
                }
            }

            if (mRequestCallback != null) {
                NativeAdData adData = getNativeAdData();
                mLoadedAdData = adData;
                // A provider that inflates its own layout skips resource preloading entirely.
                if (doesInflateLayoutInProvider()) {
                    onAdFetched();
                } else {
                    onAdLoadedWithNativeAdsData(adData);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(String errorReason) {
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            stopRequestTimeoutTimer();
            trackAd("ad_provider_error", errorReason);

            if (mRequestCallback != null) {
                onAdFailToFetch();
            }
        }

        @Override
        public void onAdImpression() {
            // Impressions are tracked even after a timeout or destroy, unlike the other events.
            trackAdImpression();
        }

        @Override
        public void onAdClicked() {
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            trackAdClicked();

            if (mRequestCallback != null) {
                if (mAdProviderCallback != null) {
                    mAdProviderCallback.onAdClicked();
                }
            }
        }
    }

    protected interface NativeAdRequestCallback {}
}
