/*
 * Builds and drives ad presenters from remotely configured provider lists, acting as a singleton
 * hub for the app's ad code. The constructor registers one provider factory per vendor; init then
 * stores the presenter factory and config data provider, initialises every factory, and notifies
 * listeners, and almost every later call returns false or null until init has run.
 * createAdProviders turns a presenter name into the vendor providers that are enabled and under
 * their daily show cap, and the create methods wrap those in presenters. The interstitial wrappers
 * keep pending presenters in InterstitialAdController's map, replace stale ones when loading, and
 * on show record per-vendor counts and dates that createAdProviders later reads for the cap.
 */
package com.welvelix.common.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.admob.AdmobAdProviderFactory;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ad.config.AdResourceType;
import com.welvelix.common.ad.config.BaseAdConfigDataProvider;
import com.welvelix.common.ad.facebook.FacebookAdProviderFactory;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.mopub.MopubAdProviderFactory;
import com.welvelix.common.ad.presenter.AdLoadInnerCallback;
import com.welvelix.common.ad.presenter.InterstitialAdPresenter;
import com.welvelix.common.ad.presenter.LoadAndShowAdPresenter;
import com.welvelix.common.ad.presenter.SplashAdPresenter;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.ad.provider.BaseAdProvider;
import com.welvelix.common.ad.provider.InterstitialAdProvider;
import com.welvelix.common.ad.provider.LoadAndShowAdProvider;
import com.welvelix.common.ad.provider.NativeAdProvider;
import com.welvelix.common.ad.provider.callback.AdResourcePreloadConfig;
import com.welvelix.common.ad.resourceload.AdResourceLoadController;
import com.welvelix.common.ad.resourceload.AdResourceLoader;
import com.welvelix.common.track.EasyTracker;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 依赖于 初始化， 初始化完成的时候，可以 执行 createInterstitialAdPresenter 
 * 
 * 可能的调用流程
 * 1、AdController.init
 * 2、AdController.createInterstitialAdPresenter
 */
public class AdController {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Set at the end of init and never cleared; volatile so a flag written on one thread is seen
     * by checks on other threads.
     */
    public volatile boolean mInitialized = false;
    public Set<InitListener> mInitListeners;
    /**
     * Keyed by each factory's own mAdVendor, so createAdProviders can match an entity's vendor
     * string directly; factories sharing a vendor string would replace each other here.
     */
    public Map<String, AdProviderFactory> mAdProviderFactoriesMap;
    /**
     * Stays null until init; preCheckBeforeCreateAdPresenter throws if it is still null once the
     * controller is initialised.
     */
    public AdPresenterFactory mAdPresenterFactory;

    public interface InitListener {
        void onInitialized();
    }

    public static AdController gInstance;

    public static AdController getInstance() {
        if (gInstance == null) {
            synchronized (AdController.class) {
                if (gInstance == null) {
                    gInstance = new AdController();
                }
            }
        }
        return gInstance;
    }

    /**
     * The factory map and listener set are filled here, before init, so the map is non-empty from
     * the first getInstance call.
     */
    public AdController() {
        mAdProviderFactoriesMap = new HashMap<>();
        mInitialized = false;

        registerAdProviderFactories();
    }
    
    private void registerAdProviderFactories() {
        BaseAdProviderFactory adProviderFactory = new AdmobAdProviderFactory();
        mAdProviderFactoriesMap.put(adProviderFactory.mAdVendor, adProviderFactory);

        BaseAdProviderFactory adProviderFactory_facebook = new FacebookAdProviderFactory();
        mAdProviderFactoriesMap.put(adProviderFactory_facebook.mAdVendor, adProviderFactory_facebook);

        BaseAdProviderFactory adProviderFactory_mopub = new MopubAdProviderFactory();
        mAdProviderFactoriesMap.put(adProviderFactory_mopub.mAdVendor, adProviderFactory_mopub);

        // Created here rather than in the constructor body; init iterates it, so it must exist
        // before init is called.
        mInitListeners = new HashSet<>();
        
    }

    /**
     * Storing the presenter factory and data provider happens first because factory init and later
     * presenter creation read them through this controller and AdConfigController.
     */
    public void init(Context context, AdPresenterFactory adPresenterFactory, BaseAdConfigDataProvider dataProvider) {
        mAdPresenterFactory = adPresenterFactory;

        AdConfigController.getInstance().mDataProvider = dataProvider;

        for (String provider : mAdProviderFactoriesMap.keySet()) {
            AdProviderFactory factory = mAdProviderFactoriesMap.get(provider);
            if (factory != null) {
                ((BaseAdProviderFactory) factory).init(context);
            }
        }
        // The flag is set before listeners run, so a listener that creates a presenter passes
        // preCheckBeforeCreateAdPresenter instead of getting null.
        mInitialized = true;

        for (InitListener listener : mInitListeners) {
            listener.onInitialized();
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Re-reads the region's disabled vendor list into config and re-initialises every factory;
     * ignored with only a warning before init.
     */
    public void refresh(Context context) {
        if (!mInitialized) {
            gDebug.w("Is not inited, refresh");
            return;
        }
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        BaseAdConfigDataProvider dataProvider = adConfigController.mDataProvider;
        Context appContext = dataProvider.mAppContext;
        String[] disabledVendors = AdRemoteConfigHelper.getDisabledAdVendors(
                dataProvider.getRegion());

        // Vendors are stored as one string joined by a pipe, e.g. {"a", "b"} becomes "a|b"; a null
        // or empty result is stored as the literal "EMPTY_ARRAY" so an explicit empty list is
        // written instead of leaving the old value.
        if (disabledVendors != null && disabledVendors.length > 0) {
            String disabledVendorListValue = TextUtils.join("|", disabledVendors);
            AdConfigHost.setValue(appContext, "disabled_vendor_list", disabledVendorListValue);
        } else {
            AdConfigHost.setValue(appContext, "disabled_vendor_list", "EMPTY_ARRAY");
        }

        for (String provider : mAdProviderFactoriesMap.keySet()) {
            AdProviderFactory factory = mAdProviderFactoriesMap.get(provider);
            if (factory != null) {
                ((BaseAdProviderFactory) factory).init(context);
            }
        }
    }

    /*****************************************
     * Interstitial
     *****************************************/

    /**
     * 创建插屏广告presenter，不加载广告
     */
    public InterstitialAdPresenter createInterstitialAdPresenter(Context context, String adPresenterStr) {
        // Returns null without creating anything when the name is empty, the pre-check fails, no
        // provider could be built, or the presenter factory returns null; the pre-check can also
        // throw if no presenter factory was set.
        if (TextUtils.isEmpty(adPresenterStr)) {
            return null;
        }
        if (!preCheckBeforeCreateAdPresenter()) {
            return null;
        }

        // Providers and the presenter both get the application context, so they do not hold on to
        // an Activity.
        AdProvider[] adProviders = createAdProviders(context.getApplicationContext(), adPresenterStr);

        if (adProviders == null || adProviders.length <= 0) {
            gDebug.e("Failed to get or create adProviders of Presenter: " + adPresenterStr);
            return null;
        } else {
            InterstitialAdPresenter adPresenter = mAdPresenterFactory.createInterstitialAdPresenter(
                    context.getApplicationContext(), adPresenterStr, adProviders);
            if (adPresenter == null) {
                gDebug.e("Failed to createPresenter for " + adPresenterStr);
                return null;
            } else {
                return adPresenter;
            }
        }
    }

    /**
     * 通过 FEAdPresenterFactory 创建开屏广告presenter
     */
    public SplashAdPresenter createSplashAdPresenter(Context context, String adPresenterStr) {
        if (TextUtils.isEmpty(adPresenterStr)) {
            return null;
        }
        if (!preCheckBeforeCreateAdPresenter()) {
            return null;
        }

        // Unlike the interstitial path, the presenter factory receives the caller's context here,
        // while the providers still get the application context.
        AdProvider[] adProviders = createAdProviders(context.getApplicationContext(), adPresenterStr);

        if (adProviders == null || adProviders.length <= 0) {
            gDebug.e("Failed to get or create adProviders of Presenter: " + adPresenterStr);
            return null;
        } else {

            SplashAdPresenter adPresenter = mAdPresenterFactory.createSplashAdPresenter(
                    context, adPresenterStr, adProviders);
            if (adPresenter == null) {
                gDebug.e("Failed to createPresenter for " + adPresenterStr);
            }
            return adPresenter;
        }
    }

    /**
     * Returns null only when the config yields no entries; otherwise it returns an array, possibly
     * empty, holding providers in the configured order with every skipped entry left out.
     */
    public final AdProvider[] createAdProviders(Context context, final String adPresenterStr) {
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        // The cast requires the configured data provider to be an FEAdConfigDataProvider, which
        // supplies the user random number used to pick the provider list.
        FEAdConfigDataProvider dataProvider = (FEAdConfigDataProvider) adConfigController.mDataProvider;
        AdProviderEntity[] adProviderEntities = AdRemoteConfigHelper.getProviderList(adPresenterStr, dataProvider.getRegion(), dataProvider.getUserRandomNumber());
        if (adProviderEntities == null || adProviderEntities.length <= 0) {
            gDebug.e("Failed to get providerStrs of " + adPresenterStr);
            return null;
        }

        List<AdProvider> adProviderList = new ArrayList<>();
        gDebug.d("Get ad providers for " + adPresenterStr);

        for (AdProviderEntity entity : adProviderEntities) {
            gDebug.d("AdProvider: " + entity.mRawProviderStr);
            // Entities whose vendor has no registered factory are skipped rather than failing the
            // whole list.
            AdProviderFactory factoryHolder = mAdProviderFactoriesMap.get(entity.mAdVendor);
            if (factoryHolder == null) {
                gDebug.e("Failed to get AdProviderFactory by adProviderEntity: " + entity);
                continue;
            }

            BaseAdProviderFactory factory = (BaseAdProviderFactory) factoryHolder;
            BaseAdProviderFactory.gDebug.d("Create adProvider. AdPresenterStr: " + adPresenterStr
                    + ", adProvider: " + entity.mRawProviderStr + ", adVendor: " + factory.mAdVendor);

            AdProvider adProvider = null;
            if (TextUtils.isEmpty(factory.mAdVendor)) {
                BaseAdProviderFactory.gDebug.w("Cannot get adVendor for adProvider. AdProvider: " + entity.mRawProviderStr);
            } else if (!factory.mAdVendor.equals(entity.mAdVendor)) {
                BaseAdProviderFactory.gDebug.d("AdVendors are not consistent. AdProviderEntity's AdVendor: "
                        + entity.mAdVendor + ", AdVendor in Factory: " + factory.mAdVendor);
            } else {
                // A factory that was not initialised by init or refresh gets one lazy init attempt
                // here; if it still reports not inited, this entity is skipped.
                if (!factory.mInited) {
                    factory.init(context);
                }
                if (!factory.mInited) {
                    BaseAdProviderFactory.gDebug.e("Fail to init when create");
                } else {
                    AdConfigController vendorConfigController = AdConfigController.getInstance();
                    vendorConfigController.checkDataProvider();
                    boolean vendorEnabled = vendorConfigController.isAdVendorEnabled(factory.mAdVendor);
                    // "Always show" wins over "never show": an enabled vendor is disabled only
                    // when never-show is set and always-show is not; a vendor disabled in config
                    // stays disabled either way.
                    if (vendorEnabled && !vendorConfigController.shouldAlwaysShowAd()) {
                        vendorEnabled = !vendorConfigController.shouldNeverShowAd();
                    }

                    if (!vendorEnabled) {
                        BaseAdProviderFactory.gDebug.w("AdVendor of adProvider is not enabled. Don't create adProvider. AdProvider: "
                                + entity.mRawProviderStr + ", Vendor: " + factory.mAdVendor);
                    } else {
                        vendorConfigController.checkDataProvider();
                        // A maximum of 0, the default passed here, means no daily cap and skips
                        // the count check entirely.
                        long adMaxShowTimes = AdRemoteConfigHelper.getAdMaxShowTimes(factory.mAdVendor,
                                vendorConfigController.mDataProvider.getRegion(), 0);

                        // 达到当天最大展示次数时不创建
                        boolean reachesMaxShowTimes = false;
                        if (adMaxShowTimes > 0L) {
                            String currentDate = vendorConfigController.getCurrentDate();
                            String lastShowDate = AdConfigHost.getValue(vendorConfigController.mDataProvider.mAppContext,
                                    "ad_last_show_date_" + factory.mAdVendor, null);
                            // The daily count is reset only when a previous show date exists and
                            // differs from today; with no stored date the count is read as is.
                            // Example: cap 3, last show yesterday, stored count 5 resets to 0, and
                            // 0 < 3 so the provider is created; same day with count 3 gives 3 >= 3
                            // and it is skipped.
                            if (lastShowDate != null && !lastShowDate.equals(currentDate)) {
                                vendorConfigController.mDataProvider.setAdShowTimesToday(factory.mAdVendor, 0);
                            }
                            long showTimes = vendorConfigController.mDataProvider.getAdShowTimesToday(factory.mAdVendor);
                            if (showTimes >= adMaxShowTimes) {
                                BaseAdProviderFactory.gDebug.d("Ad reaches the max ad show times. Ad Vendor: "
                                        + factory.mAdVendor + ", Show Times: " + showTimes);
                                reachesMaxShowTimes = true;
                            }
                        }

                        if (!reachesMaxShowTimes) {
                            adProvider = factory.createAdProvider(context, adPresenterStr, entity);
                        }
                    }
                }
            }

            // Native providers are given a preload config tied to this presenter name, so resource
            // preloading can be switched per presenter and region.
            if (adProvider instanceof NativeAdProvider) {
                ((NativeAdProvider) adProvider).mAdResourceLoadConfig = new AdResourcePreloadConfigImpl(adPresenterStr);
            }

            if (adProvider != null) {
                adProviderList.add(adProvider);
            } else {
                gDebug.e("Failed to generate AdProvider for " + adPresenterStr + "_" + entity.mRawProviderStr);
            }
        }

        AdProvider[] returnValue = new AdProvider[adProviderList.size()];
        returnValue = adProviderList.toArray(returnValue);
        return returnValue;
    }

    /**
     * Answers preload questions for one presenter name from remote config, defaulting to enabled;
     * the resource type argument is not consulted, so every resource type gets the same answer.
     */
    public static class AdResourcePreloadConfigImpl implements AdResourcePreloadConfig {

        public String mAdPresenterStr;

        public AdResourcePreloadConfigImpl(String adPresenterStr) {
            mAdPresenterStr = adPresenterStr;
        }

        @Override
        public boolean needPreload(AdResourceType adResourceType) {
            AdConfigController adConfigController = AdConfigController.getInstance();
            adConfigController.checkDataProvider();
            BaseAdConfigDataProvider dataProvider = adConfigController.mDataProvider;
            return AdRemoteConfigHelper.isAdResourcePreloadEnabled(mAdPresenterStr, dataProvider.getRegion(), true);
        }
    }

    /**
     * Both setters only forward to other singletons and may be called before init.
     */
    public void setAdResourceLoader(AdResourceLoader adResourceLoader) {
        AdResourceLoadController.getInstance().mAdResourceLoader = adResourceLoader;
    }

    public void setGlobalAdPreloadCallback(GlobalAdPreloadCallback adPreloadCallback) {
        AdPreloadController.getInstance().setGlobalAdPreloadCallback(adPreloadCallback);
    }

    /**
     * InterstitialAdPresenter对外接口封装
     */
    public boolean isInterstitialAdLoaded(Context context, String adPresenterStr) {
        if (!mInitialized) {
            gDebug.e("Is not inited, return false for isAdLoaded");
            return false;
        }
        InterstitialAdPresenter adPresenter = InterstitialAdController.getInstance(context).mAdPresenterMap.get(adPresenterStr);
        return adPresenter != null && adPresenter.isLoaded();
    }

    /**
     * InterstitialAdPresenter对外接口封装
     */
    public boolean loadInterstitialAd(Context context, String adPresenterStr) {
        if (!mInitialized) {
            gDebug.e("Is not inited, cancel loadInterstitialAd: " + adPresenterStr);
            return false;
        }
        // With no connectivity service or no active, available network the load is cancelled
        // before any presenter is touched.
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        boolean isNoNetwork = networkInfo == null || !networkInfo.isAvailable();
        if (isNoNetwork) {
            gDebug.e("Network is not available, cancel preload");
            return false;
        }

        boolean shouldShow;
        if (!getInstance().mInitialized) {
            gDebug.e("Is not inited, return false for shouldShow");
            shouldShow = false;
        } else {
            shouldShow = AdShowPolicyHelper.shouldShow(adPresenterStr);
        }
        if (!shouldShow) {
            gDebug.e(adPresenterStr + " should not show ads");
            return false;
        }

        boolean isLoading;
        if (!getInstance().mInitialized) {
            gDebug.e("Is not inited, return false for isInterstitialAdLoading");
            isLoading = false;
        } else {
            InterstitialAdPresenter loadingPresenter = InterstitialAdController.getInstance(context).mAdPresenterMap.get(adPresenterStr);
            isLoading = loadingPresenter != null && loadingPresenter.mIsLoading;
        }
        if (isLoading) {
            gDebug.e(adPresenterStr + " is already loading.");
            return false;
        }
        
        // A loaded ad blocks reloading unless it has timed out; a presenter with no loaded
        // provider counts as not timed out, and a provider that no longer reports loaded counts as
        // timed out.
        boolean adExists = isInterstitialAdLoaded(context, adPresenterStr);
        if (adExists) {
            boolean isTimeout;
            if (!mInitialized) {
                gDebug.e("Is not inited, return false for isAdLoaded");
                isTimeout = false;
            } else {
                InterstitialAdPresenter loadedPresenter = InterstitialAdController.getInstance(context).mAdPresenterMap.get(adPresenterStr);
                LoadAndShowAdProvider loadedProvider = loadedPresenter != null
                        ? (LoadAndShowAdProvider) loadedPresenter.getLoadedProvider() : null;
                if (loadedProvider == null) {
                    isTimeout = false;
                } else if (!loadedProvider.isAdLoaded()) {
                    isTimeout = true;
                } else {
                    // Uses elapsedRealtime, matching mLastAdLoadedTime, so wall-clock changes do
                    // not affect the age. A non-positive configured period falls back to the
                    // provider default. Example: period 3600000 ms and an ad loaded 600000 ms ago
                    // is not timed out, so the method returns false; a negative age is treated as
                    // timed out.
                    long elapsedTime = SystemClock.elapsedRealtime() - loadedProvider.mLastAdLoadedTime;
                    AdConfigController adConfigController = AdConfigController.getInstance();
                    adConfigController.checkDataProvider();
                    long timeoutPeriod = adConfigController.mDataProvider.getPreloadTimeoutPeriod(loadedProvider.mAdProviderEntity);
                    if (timeoutPeriod <= 0L) {
                        timeoutPeriod = loadedProvider.getDefaultCacheTimeoutPeriod();
                        LoadAndShowAdProvider.gDebug.d("timeoutPeriod is 0, use the default value:" + timeoutPeriod);
                    } else {
                        LoadAndShowAdProvider.gDebug.d("timeoutPeriod is " + timeoutPeriod);
                    }
                    isTimeout = elapsedTime < 0L || elapsedTime > timeoutPeriod;
                }
            }
            if (!isTimeout) {
                gDebug.e(adPresenterStr + " is already loaded and not time out. Don't load again.");
                return false;
            } else {
                EasyTracker.getInstance().sendEvent("ad_timeout_Interstitial", null);
                gDebug.e(adPresenterStr + " is already loaded but timeout. Load new ads again");
            }
        }

        // The old presenter is torn down before a replacement is created, so the map never holds
        // two presenters for one name.
        InterstitialAdController interstitialAdController = InterstitialAdController.getInstance(context);
        // 销毁旧的presenter后重新创建并加载
        InterstitialAdPresenter oldPresenter = interstitialAdController.mAdPresenterMap.get(adPresenterStr);
        if (oldPresenter != null) {
            Context appContext = interstitialAdController.mAppContext;
            // Both callbacks are cleared and the presenter marked destroyed so the old instance
            // stops reporting to the controller, and a later show attempt on it is refused by the
            // destroyed check.
            oldPresenter.mCallback = null;
            AdProvider[] oldAdProviders = oldPresenter.mAdProviders;
            if (oldAdProviders != null) {
                for (AdProvider oldAdProvider : oldAdProviders) {
                    oldAdProvider.destroy(appContext);
                }
            }
            oldPresenter.mIsDestroyed = true;
            oldPresenter.mAdLoadInnerCallback = null;
            interstitialAdController.mAdPresenterMap.remove(adPresenterStr);
        }

        InterstitialAdPresenter newPresenter = getInstance().createInterstitialAdPresenter(interstitialAdController.mAppContext, adPresenterStr);
        if (newPresenter == null) {
            InterstitialAdController.gDebug.e("Create adPresenter failed, adPresenterStr:" + adPresenterStr);
            return false;
        }
        // The callback is attached before loadAd so load events raised during loading reach the
        // controller's CustomAdCallback; the presenter is registered in the map only after its
        // load has started.
        newPresenter.setAdCallback(interstitialAdController.new CustomAdCallback(adPresenterStr));
        newPresenter.loadAd(interstitialAdController.mAppContext);
        interstitialAdController.pushAdPresenter(adPresenterStr, newPresenter);
        return true;
    }

    /**
     * InterstitialAdPresenter对外接口封装
     */
    public boolean showInterstitialAdIfLoaded(Context context, String adPresenterStr) {
        if (!mInitialized) {
            gDebug.e("Is not inited, cancel showInterstitialAd:" + adPresenterStr);
            return false;
        }
        boolean adExists = isInterstitialAdLoaded(context, adPresenterStr);
        if (!adExists) {
            return false;
        }

        InterstitialAdController interstitialAdController = InterstitialAdController.getInstance(context);
        InterstitialAdPresenter adPresenter = interstitialAdController.mAdPresenterMap.get(adPresenterStr);
        if (adPresenter == null) {
            InterstitialAdController.gDebug.e(adPresenterStr + " does not exist in map, cancel show");
            return false;
        }
        if (!adPresenter.isLoaded()) {
            InterstitialAdController.gDebug.e(adPresenterStr + " does not loaded, cancel show");
            return false;
        }

        Context appContext = interstitialAdController.mAppContext;
        LoadAndShowAdPresenter.gDebug.d("showAd");
        if (adPresenter.mIsDestroyed) {
            LoadAndShowAdPresenter.gDebug.w("Presenter is destroyed, cancel show Ad");
            return false;
        } else if (!AdShowPolicyHelper.shouldShow(adPresenter.mAdPresenterStr)) {
            LoadAndShowAdPresenter.gDebug.w("Shouldn't show, cancel show Ad");
            return false;
        } else {
            AdProvider loadedProvider = adPresenter.getLoadedProvider();
            // Anything other than an InterstitialAdProvider is refused here, which also covers a
            // null loaded provider.
            if (!(loadedProvider instanceof InterstitialAdProvider)) {
                LoadAndShowAdPresenter.gDebug.e("adProvider is not LoadAndShowAdProvider, cancel show ad");
                return false;
            } else {
                ((InterstitialAdProvider) loadedProvider).showAd(appContext);

                AdLoadInnerCallback adLoadInnerCallback = adPresenter.mAdLoadInnerCallback;
                if (adLoadInnerCallback != null) {
                    adLoadInnerCallback.onAdShown();
                }

                // 记录当天展示次数和展示时间
                AdConfigController adConfigController = AdConfigController.getInstance();
                // The cast assumes every interstitial provider extends BaseAdProvider, which
                // carries the entity whose vendor is counted below.
                BaseAdProvider baseAdProvider = (BaseAdProvider) loadedProvider;
                String adVendor = baseAdProvider.mAdProviderEntity.mAdVendor;
                // Increments the vendor's count for today and stores today's date under the same
                // vendor key that createAdProviders reads, so the daily cap and its date-based
                // reset see this show.
                int showTimes = adConfigController.mDataProvider.getAdShowTimesToday(adVendor) + 1;
                adConfigController.mDataProvider.setAdShowTimesToday(adVendor, showTimes);
                AdConfigHost.setValue(adConfigController.mDataProvider.mAppContext, "ad_last_show_date_" + adVendor,
                        adConfigController.getCurrentDate());

                adConfigController.checkDataProvider();
                // When the config flag is set, a short toast names the presenter and raw provider
                // string of the ad being shown.
                if (MainConfigHost.shouldShowProviderNameWhenShowAd(adConfigController.mDataProvider.mAppContext)) {
                    Toast.makeText(adPresenter.mAppContext,
                            adPresenter.mAdPresenterStr + ", " + baseAdProvider.mAdProviderEntity.mRawProviderStr,
                            Toast.LENGTH_SHORT).show();
                }

                adConfigController.checkDataProvider();
                // Two wall-clock timestamps are stored: one per presenter and provider string, one
                // per presenter alone.
                AdConfigHost.setValue(adConfigController.mDataProvider.mAppContext,
                        "ad_last_show_time_" + adPresenter.mAdPresenterStr + "_" + baseAdProvider.mAdProviderEntity.getProviderStr(),
                        System.currentTimeMillis());

                adConfigController.checkDataProvider();
                AdConfigHost.setValue(adConfigController.mDataProvider.mAppContext,
                        "ad_last_show_time_" + adPresenter.mAdPresenterStr, System.currentTimeMillis());
            }
        }
        // Moving the presenter from the pending map to the shown map makes isInterstitialAdLoaded
        // return false afterwards, so the next loadInterstitialAd builds a fresh presenter.
        interstitialAdController.mShownAdPresenterMap.put(adPresenterStr, adPresenter);
        interstitialAdController.mAdPresenterMap.remove(adPresenterStr);
        return true;
    }


    /**
     * Returns false before init, and throws rather than returning false when init ran without a
     * presenter factory. Otherwise the result follows the show flags: true when always-show is
     * set, else true only when never-show is not set.
     */
    public final boolean preCheckBeforeCreateAdPresenter() {
        if (! mInitialized) {
            gDebug.w("Is not inited, return null");
            return false;
        }

        if (mAdPresenterFactory == null) {
            throw new IllegalArgumentException("AdPresenterFactory must be set.");
        }

        boolean ret = true;
        if (!AdConfigController.getInstance().shouldAlwaysShowAd()) {
            ret = !AdConfigController.getInstance().shouldNeverShowAd();
        }
        gDebug.d("preCheckBeforeCreateAdPresenter, ret: " + ret);
        return ret;
    }

}
