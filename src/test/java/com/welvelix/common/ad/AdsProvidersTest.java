package com.welvelix.common.ad;

import android.app.Application;
import android.os.Looper;

import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdSize;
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

import java.util.ArrayList;
import java.util.Arrays;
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
                final String name = factory.getKey() + "-" + adType;
                AdProvider provider = ((BaseAdProviderFactory) factory.getValue()).createAdProvider(mApp, "TestPlacement", new AdProviderEntity(name));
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
                    viewIds.titleViewResId = viewIds.shortDescViewResId = viewIds.callToActionViewResId = android.R.id.text1;
                    viewIds.iconImageViewResId = viewIds.coverImageViewResId = viewIds.adChoiceImageViewResId = viewIds.mopubMediaLayoutResId = android.R.id.icon;
                    nativeAdProvider.mAdProviderViewIds = viewIds;
                    callback = new NativeAdProvideCallback() {
                        @Override
                        public void onAdLoaded(NativeAdData nativeAdData) {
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Admob-Banner loaded", "Admob-Native loaded", "Admob-NativeBanner loaded",
                "Admob-RewardedVideo loaded", "Facebook-Banner loaded", "Facebook-Native loaded with ad choices link",
                "Facebook-RewardedVideo loaded", "Mopub-Banner loaded", "Mopub-Native loaded"), new ArrayList<>(new TreeSet<>(events)));
        assertEquals(9, events.size());

        // A loaded rewarded video plays through to the reward, then closes
        events.clear();
        for (String name : new String[]{"Admob-RewardedVideo", "Facebook-RewardedVideo"}) {
            ((RewardedVideoAdProvider) providers.get(name)).showAd(mApp);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Admob-RewardedVideo rewarded", "Admob-RewardedVideo closed",
                "Facebook-RewardedVideo rewarded", "Facebook-RewardedVideo closed"), events);
    }
}
