/*
 * Loads one MoPub native ad for a single ad unit and reports its lifecycle through the inherited
 * event reporter. fetchAd builds a network listener and a click/impression listener, creates the
 * MoPubNative request object, and registers renderers built from the layout id and view ids held
 * by the base class. It then requests a fixed set of assets. On success the returned NativeAd is
 * kept and wired to the event listener; a failed load or any renderer that cannot be built is
 * reported as a load failure. destroy releases the kept ad and the request object created by
 * fetchAd.
 */
package com.welvelix.common.ad.mopub.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.model.ViewIdsForAdProvider;
import com.welvelix.common.ad.mopub.MopubAdRenderCreator;
import com.welvelix.common.ad.mopub.MopubAdRenderCreatorController;
import com.welvelix.common.ad.provider.NativeAdProvider;
import com.welvelix.common.ad.provider.model.NativeAdData;

import java.util.EnumSet;

public class MopubNativeAdProvider extends NativeAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String mAdUnitId;
    public MoPubNative mMoPubNative;
    public NativeAd mNativeAd;

    @Override
    public long getRequestTimeoutInMs() {
        return 60000;
    }

    @Override
    public boolean doesInflateLayoutInProvider() {
        // Returns true because the renderers registered in fetchAd bind the ad into mLayoutResId
        // themselves, so the caller receives no layout-ready data.
        return true;
    }

    @Override
    public boolean needPreloadCoverImage() {
        // No cover image URL or NativeAdData is exposed (the next two methods return null); every
        // asset reaches the screen through the view binders instead.
        return false;
    }

    @Override
    public String getCoverImageUrl() {
        return null;
    }

    @Override
    public NativeAdData getNativeAdData() {
        return null;
    }

    @Override
    public void destroy(Context context) {
        // The ad is nulled after destroy so a second destroy call skips it; mMoPubNative is
        // destroyed but keeps its reference.
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
        if (null != mMoPubNative) {
            mMoPubNative.destroy();
        }
        // Only the provider's own reference to the network listener is dropped, before the base
        // class cleanup runs.
        mAdNetworkListener = null;
        super.destroy(context);
    }

    public MopubNativeAdProvider(Context applicationContext, AdProviderEntity adProviderEntity, String adUnitIdMopub) {
        super(applicationContext, adProviderEntity);
        // The ad unit id is stored exactly as given, with no check for null or empty.
        mAdUnitId = adUnitIdMopub;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Built in fetchAd and attached to each NativeAd that loads, so clicks and impressions reach
     * mNativeAdEventReporter.
     */
    public NativeAd.MoPubNativeEventListener mAdEventListener;
    public MoPubNative.MoPubNativeNetworkListener mAdNetworkListener;

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void fetchAd() {
        // When this check fails, mAdEventListener keeps its previous value, null if it was never
        // set, and onNativeLoad attaches that value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAdEventListener = new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onClick(View view) {
                    gDebug.d("onClick");
                    mNativeAdEventReporter.onAdClicked();
                }

                @Override
                public void onImpression(View view) {
                    gDebug.d("onImpression");
                    mNativeAdEventReporter.onAdImpression();
                }
            };
        }

        mAdNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                gDebug.e("==> onAdFailedToLoad, ErrorCode: " + errorCode);
                mNativeAdEventReporter.onAdFailedToLoad("ErrorCode: " + errorCode);
            }

            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                gDebug.d("==> onAdLoaded, " + mAdProviderEntity);
                // The outer field is assigned before the listener is set, so the next line works
                // on the new ad; any ad held earlier is replaced here without being destroyed.
                MopubNativeAdProvider.this.mNativeAd = nativeAd;
                mNativeAd.setMoPubNativeEventListener(mAdEventListener);

                // Loaded is reported only after the listener is attached, so events after this
                // point reach the reporter.
                mNativeAdEventReporter.onAdLoaded();
            }
        };

        // Created before the renderers because they are registered on this instance; if a renderer
        // check below fails, the object still exists and is freed only by destroy.
        mMoPubNative = new MoPubNative(mAppContext, mAdUnitId, mAdNetworkListener);

        // The request below is made only if every renderer could be registered.
        GooglePlayServicesAdRenderer googlePlayServicesRenderer = null;
        // Renderers are registered in a fixed order: Google Play Services, video, static, then any
        // extra creators. Each failed step reports a load failure and returns before makeRequest,
        // so onAdLoading is never reported for that call.
        MediaViewBinder mediaViewBinder = getMediaViewBinder();
        if (null != mediaViewBinder) {
            googlePlayServicesRenderer = new GooglePlayServicesAdRenderer(mediaViewBinder);
        }
        if (googlePlayServicesRenderer == null) {
            gDebug.e("AdmobAdRenderer is null");
            mNativeAdEventReporter.onAdFailedToLoad("AdmobAdRenderer is null");
            return;
        } else {
            mMoPubNative.registerAdRenderer(googlePlayServicesRenderer);

            MoPubVideoNativeAdRenderer videoNativeAdRenderer = null;
            // The binder is built a second time so the video renderer gets its own
            // MediaViewBinder. Both calls read the same fields, so once the first has succeeded
            // this one normally succeeds too.
            MediaViewBinder videoBinder = getMediaViewBinder();
            if (null != videoBinder) {
                videoNativeAdRenderer = new MoPubVideoNativeAdRenderer(videoBinder);
            }
            if (videoNativeAdRenderer == null) {
                gDebug.e("NativeVideoAdRenderer is null");
                mNativeAdEventReporter.onAdFailedToLoad("NativeVideoAdRenderer is null");
                return;
            } else {
                mMoPubNative.registerAdRenderer(videoNativeAdRenderer);

                MoPubStaticNativeAdRenderer staticNativeAdRenderer = null;
                ViewBinder.Builder mopubViewBinderBuilder = getMopubViewBinderBuilder();
                if (null != mopubViewBinderBuilder) {
                    staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(mopubViewBinderBuilder.build());
                }
                if (staticNativeAdRenderer == null) {
                    gDebug.e("StaticAdRenderer is null");
                    mNativeAdEventReporter.onAdFailedToLoad("StaticAdRenderer is null");
                    return;
                } else {
                    mMoPubNative.registerAdRenderer(staticNativeAdRenderer);

                    // Each extra creator from the shared controller list gets a freshly built
                    // builder and null. The builder is non-null here because the static check has
                    // already passed. Whatever a creator returns is registered without a null
                    // check.
                    for (MopubAdRenderCreator creator : MopubAdRenderCreatorController.getInstance().mRendererCreators) {
                        MoPubAdRenderer renderer = creator.create(getMopubViewBinderBuilder(), null);
                        mMoPubNative.registerAdRenderer(renderer);
                    }
                }
            }
        }

        // Five assets are requested: title, text, icon, main image and call-to-action text. Each
        // matches a view id required by the binders.
        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        RequestParameters parameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();
        mMoPubNative.makeRequest(parameters);
        mNativeAdEventReporter.onAdLoading();
    }

    /**
     * Returns null unless mLayoutResId and all six ids are non-zero: media layout, icon, call to
     * action, title, short description and ad choice. The ids are checked in that order and only
     * the first missing one is logged. For example, with the layout set but iconImageViewResId at
     * 0, it logs "No iconImageViewResId" and returns null, and fetchAd then reports the Google
     * Play Services renderer as null. mAdProviderViewIds must be non-null once mLayoutResId is
     * set, because it is read without a check.
     */
    public final MediaViewBinder getMediaViewBinder() {
        if (mLayoutResId == 0) {
            gDebug.e("LayoutResId not set");
            return null;
        } else {
            final MediaViewBinder.Builder builder = new MediaViewBinder.Builder(mLayoutResId);
            ViewIdsForAdProvider viewIds = mAdProviderViewIds;
            if (viewIds.mopubMediaLayoutResId != 0) {
                builder.mediaLayoutId(viewIds.mopubMediaLayoutResId);
            } else {
                gDebug.e("No mopubMediaLayoutResId");
                return null;
            }

            if (viewIds.iconImageViewResId != 0) {
                builder.iconImageId(viewIds.iconImageViewResId);
            } else {
                gDebug.e("No iconImageViewResId");
                return null;
            }

            if (viewIds.callToActionViewResId != 0) {
                builder.callToActionId(viewIds.callToActionViewResId);
            } else {
                gDebug.e("No callToActionViewResId");
                return null;
            }

            if (viewIds.titleViewResId != 0) {
                builder.titleId(viewIds.titleViewResId);
            } else {
                gDebug.e("No titleViewResId");
                return null;
            }

            if (viewIds.shortDescViewResId != 0) {
                builder.textId(viewIds.shortDescViewResId);
            } else {
                gDebug.e("No shortDescViewResId");
                return null;
            }

            if (viewIds.adChoiceImageViewResId != 0) {
                builder.privacyInformationIconImageId(viewIds.adChoiceImageViewResId);
            } else {
                gDebug.e("No adChoiceImageViewResId");
                return null;
            }

            return builder.build();
        }
    }

    /**
     * Applies the same rules as getMediaViewBinder, except that coverImageViewResId fills the main
     * image in place of the media layout. The builder is returned unbuilt so the static renderer
     * and each extra creator can build it themselves. Every call returns a new builder.
     */
    public final ViewBinder.Builder getMopubViewBinderBuilder() {
        if (mLayoutResId == 0) {
            gDebug.e("LayoutResId not set");
            return null;
        } else {
            final ViewBinder.Builder builder = new ViewBinder.Builder(mLayoutResId);

            ViewIdsForAdProvider viewIds = mAdProviderViewIds;
            if (viewIds.coverImageViewResId != 0) {
                builder.mainImageId(viewIds.coverImageViewResId);
            } else {
                gDebug.e("No coverImageViewResId");
                return null;
            }

            if (viewIds.iconImageViewResId != 0) {
                builder.iconImageId(viewIds.iconImageViewResId);
            } else {
                gDebug.e("No iconImageViewResId");
                return null;
            }

            if (viewIds.callToActionViewResId != 0) {
                builder.callToActionId(viewIds.callToActionViewResId);
            } else {
                gDebug.e("No callToActionViewResId");
                return null;
            }

            if (viewIds.titleViewResId != 0) {
                builder.titleId(viewIds.titleViewResId);
            } else {
                gDebug.e("No titleViewResId");
                return null;
            }

            if (viewIds.shortDescViewResId != 0) {
                builder.textId(viewIds.shortDescViewResId);
            } else {
                gDebug.e("No shortDescViewResId");
                return null;
            }

            if (viewIds.adChoiceImageViewResId != 0) {
                builder.privacyInformationIconImageId(viewIds.adChoiceImageViewResId);
            } else {
                gDebug.e("No adChoiceImageViewResId");
                return null;
            }

            return builder;
        }
    }
}
