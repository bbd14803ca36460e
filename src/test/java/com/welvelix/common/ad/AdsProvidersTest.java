/*
 * Checks the ad providers that each registered vendor factory builds, after AdsFreshStart has
 * reset the ad statics and waited for a fresh init. The first test asks every factory for banner,
 * native banner, native and rewarded providers. Each gets a callback that logs to one shared event
 * list; all are loaded, then the rewarded ones are played to the reward. The second test checks
 * that native ad data carries the texts of the SDK ad it wraps. The third drives a stub
 * NativeAdProvider through its preload and timeout paths with a fake resource loader. setUp and
 * tearDown both reset, so no test sees another test's singletons.
 */
package com.welvelix.common.ad;

import android.app.Application;
import android.os.Looper;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.welvelix.common.ad.admob.provider.AdmobNativeAdProvider;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.facebook.provider.FacebookNativeAdProvider;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.model.ViewIdsForAdProvider;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.ad.provider.BaseAdProvider;
import com.welvelix.common.ad.provider.NativeAdProvider;
import com.welvelix.common.ad.provider.RewardedVideoAdProvider;
import com.welvelix.common.ad.provider.callback.AdProviderCallback;
import com.welvelix.common.ad.provider.callback.BannerAdProviderCallback;
import com.welvelix.common.ad.provider.callback.NativeAdProvideCallback;
import com.welvelix.common.ad.provider.callback.RewardedVideoAdProviderCallback;
import com.welvelix.common.ad.provider.model.NativeAdData;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsProvidersTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        AdsFreshStart.reset();
        mApp = RuntimeEnvironment.getApplication();
        AdsFreshStart.awaitAdsInited();
    }

    @After
    public void tearDown() {
        AdsFreshStart.reset();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bannerNativeAndRewardedProvidersFromFactoriesLoadAndReport() {
        // No placement of the app uses these types: the test is their caller and gives the unit ids and size
        AdConfigController.getInstance().mDataProvider = new FEAdConfigDataProvider(mApp) {
            @Override
            public String getAdUnitId(String placementName, AdProviderEntity adProvider) {
                // Each provider gets a unit id built from its own entity, so no two providers
                // share one.
                return "unit-" + adProvider.mRawProviderStr;
            }

            @Override
            public AdSize getAdSize(String placementName, AdProviderEntity adProvider) {
                return new AdSize(320, 50);
            }
        };
        final List<String> events = new ArrayList<>();
        Map<String, AdProvider> providers = new TreeMap<>();
        for (Map.Entry<String, AdProviderFactory> factory : AdController.getInstance().mAdProviderFactoriesMap.entrySet()) {
            for (String adType : new String[]{"Banner", "NativeBanner", "Native", "RewardedVideo"}) {
                // The name is the factory key plus the type, for example Admob-Banner, and it
                // labels every event the provider logs.
                final String name = factory.getKey() + "-" + adType;
                AdProvider provider = ((BaseAdProviderFactory) factory.getValue()).createAdProvider(mApp, "TestPlacement", new AdProviderEntity(name));
                // A factory gives null for a type it does not build. That combination logs
                // nothing, which is why fewer events than combinations are expected below.
                if (provider == null) {
                    continue;
                }
                providers.put(name, provider);
                AdProviderCallback callback;
                if (provider instanceof NativeAdProvider) {
                    // The caller's layout and the views the ad is bound to
                    NativeAdProvider nativeAdProvider = (NativeAdProvider) provider;
                    nativeAdProvider.mLayoutResId = android.R.layout.activity_list_item;
                    ViewIdsForAdProvider viewIds = new ViewIdsForAdProvider();
                    // Text views share text1 and image views share icon, because the binding only
                    // has to resolve, not reach distinct views.
                    viewIds.titleViewResId = viewIds.shortDescViewResId = viewIds.callToActionViewResId = android.R.id.text1;
                    viewIds.iconImageViewResId = viewIds.coverImageViewResId = viewIds.adChoiceImageViewResId = viewIds.mopubMediaLayoutResId = android.R.id.icon;
                    nativeAdProvider.mAdProviderViewIds = viewIds;
                    callback = new NativeAdProvideCallback() {
                        @Override
                        public void onAdLoaded(NativeAdData nativeAdData) {
                            // The suffix records whether the loaded data carries an ad choices
                            // link; only Facebook-Native is expected to.
                            events.add(name + " loaded" + (nativeAdData != null && nativeAdData.adChoiceLinkUrl != null ? " with ad choices link" : ""));
                        }

                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdFailedToLoad() {
                            events.add(name + " failed");
                        }
                    };
                } else if (provider instanceof RewardedVideoAdProvider) {
                    callback = new RewardedVideoAdProviderCallback() {
                        @Override
                        public void onRewarded() {
                            events.add(name + " rewarded");
                        }

                        @Override
                        public void onAdClosed() {
                            events.add(name + " closed");
                        }

                        @Override
                        public void onAdLoaded() {
                            events.add(name + " loaded");
                        }

                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdFailedToLoad() {
                            events.add(name + " failed");
                        }
                    };
                } else {
                    callback = new BannerAdProviderCallback() {
                        @Override
                        public void onAdLoaded() {
                            events.add(name + " loaded");
                        }

                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdFailedToLoad() {
                            events.add(name + " failed");
                        }
                    };
                }
                ((BaseAdProvider) provider).mAdProviderCallback = callback;
                provider.loadAd(mApp);
            }
        }
        // Idling delivers the load results posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The TreeSet sorts the events and removes duplicates, so delivery order does not matter.
        // The size check then shows that no provider reported twice.
        assertEquals(Arrays.asList("Admob-Banner loaded", "Admob-Native loaded", "Admob-NativeBanner loaded",
                "Admob-RewardedVideo loaded", "Facebook-Banner loaded", "Facebook-Native loaded with ad choices link",
                "Facebook-RewardedVideo loaded", "Mopub-Banner loaded", "Mopub-Native loaded"), new ArrayList<>(new TreeSet<>(events)));
        assertEquals(9, events.size());

        // A loaded rewarded video plays through to the reward, then closes
        events.clear();
        for (String name : new String[]{"Admob-RewardedVideo", "Facebook-RewardedVideo"}) {
            ((RewardedVideoAdProvider) providers.get(name)).showAd(mApp);
        }
        // Here order is checked: each video rewards before it closes, and the Admob sequence
        // finishes before the Facebook one starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Admob-RewardedVideo rewarded", "Admob-RewardedVideo closed",
                "Facebook-RewardedVideo rewarded", "Facebook-RewardedVideo closed"), events);
    }

    @Test
    public void nativeAdDataHasTheLoadedAdsTexts() {
        // The stub SDK ads are placed directly on the providers, so no load is needed before
        // reading the data.
        AdmobNativeAdProvider admob = new AdmobNativeAdProvider(mApp, new AdProviderEntity("Admob-Native"), "unit");
        admob.mNativeAd = new UnifiedNativeAd() {
            @Override
            public String getHeadline() {
                return "Title";
            }

            @Override
            public String getBody() {
                return "Body";
            }

            @Override
            public String getCallToAction() {
                return "Install";
            }
        };
        FacebookNativeAdProvider facebook = new FacebookNativeAdProvider(mApp, new AdProviderEntity("Facebook-Native"), "unit");
        // The Facebook advertiser name is what becomes the data's title.
        facebook.mNativeAd = new NativeAd(mApp, "unit") {
            @Override
            public String getAdvertiserName() {
                return "Title";
            }

            @Override
            public String getAdBodyText() {
                return "Body";
            }

            @Override
            public String getAdCallToAction() {
                return "Install";
            }
        };
        for (NativeAdProvider provider : new NativeAdProvider[]{admob, facebook}) {
            NativeAdData data = provider.getNativeAdData();
            assertEquals(Arrays.asList("Title", "Body", "Install"), Arrays.asList(data.title, data.shortDesc, data.callToActionText));
        }
        // Only the Facebook data is checked for the bundled ad choices icon.
        assertEquals(R.drawable.ic_adchoice, facebook.getNativeAdData().adChoiceIconResId);
    }

    @Test
    public void nativeLoadIsReportedOnceAfterItsPreloadsOrTimeout() {
        final List<String> events = new ArrayList<>();
        // Preloads answer at once: true for success
        final Map<String, Boolean> preloads = new HashMap<>();
        AdController.getInstance().setAdResourceLoader((url, type, callback) -> {
            // Every URL the provider preloads must be put in the map first; a missing one would
            // unbox null here.
            if (preloads.get(url)) {
                callback.onSuccess(url, type);
            } else {
                callback.onFailed(url, type);
            }
        });
        // answers[0] decides whether fetchAd reports the load. False leaves the request
        // unanswered.
        final boolean[] answers = {true};
        NativeAdProvider provider = new NativeAdProvider(mApp, new AdProviderEntity("Admob-Native")) {
            @Override
            public boolean needPreloadCoverImage() {
                return true;
            }

            @Override
            public NativeAdData getNativeAdData() {
                NativeAdData data = new NativeAdData();
                data.iconUrl = "icon";
                return data;
            }

            @Override
            public void fetchAd() {
                // Loading is reported first. When allowed, loaded follows, and the provider then
                // preloads the icon and cover before it tells the callback.
                mNativeAdEventReporter.onAdLoading();
                if (answers[0]) {
                    mNativeAdEventReporter.onAdLoaded();
                }
            }

            @Override
            public String getCoverImageUrl() {
                return "cover";
            }

            @Override
            public String getAdUnitId() {
                return "unit";
            }
        };
        // Allowing every resource type sends both URLs through the loader.
        provider.mAdResourceLoadConfig = type -> true;
        provider.mAdProviderCallback = new NativeAdProvideCallback() {
            @Override
            public void onAdLoaded(NativeAdData nativeAdData) {
                events.add("loaded");
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdFailedToLoad() {
                events.add("failed");
            }
        };
        // Icon and cover both preload, then the cover fails, then the icon fails, then both fail
        for (boolean[] preloaded : new boolean[][]{{true, true}, {true, false}, {false, true}, {false, false}}) {
            preloads.put("icon", preloaded[0]);
            preloads.put("cover", preloaded[1]);
            // The loader answers synchronously, so each loadAd reports its result before the next
            // round starts.
            provider.loadAd(mApp);
        }
        // Only the round where both preloads succeed counts as loaded. Any failed preload fails
        // the whole load, once per round.
        assertEquals(Arrays.asList("loaded", "failed", "failed", "failed"), events);

        // A request left unanswered times out as failed; the next load makes a new request
        events.clear();
        preloads.put("icon", true);
        preloads.put("cover", true);
        answers[0] = false;
        provider.loadAd(mApp);
        // A minute of main-looper time is enough to fire the load timeout for the unanswered
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        answers[0] = true;
        provider.loadAd(mApp);
        // The timed-out request adds exactly one failed event, and the new request is answered at
        // once and reported loaded.
        assertEquals(Arrays.asList("failed", "loaded"), events);
        // The loader is cleared so later tests use the default.
        AdController.getInstance().setAdResourceLoader(null);
    }
}
