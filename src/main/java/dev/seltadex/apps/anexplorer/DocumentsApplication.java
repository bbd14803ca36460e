/*
 * Sets up the process once: logging and event tracking first, then the device type flags, the
 * shared RootsCache and SAFManager, Firebase, the stored per-install values, remote config and the
 * update checker. The caches live in static fields handed out by the getters, so they are null
 * until onCreate has run. Remote config is chained: when GtmHelper reports ready, one fetcher and
 * parser are built for both config controllers and only then is AdController initialized, which is
 * why screens queue AdController listeners instead of loading ads at once.
 */
package dev.seltadex.apps.anexplorer;

import android.app.UiModeManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.RemoteException;

import com.google.firebase.FirebaseApp;
import com.welvelix.common.AppRemoteConfigController;
import com.welvelix.common.FrcHelper;
import com.welvelix.common.GtmFrcRemoteConfigFetcher;
import com.welvelix.common.GtmHelper;
import com.welvelix.common.RemoteConfigFetcher;
import com.welvelix.common.RemoteConfigValueParser;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkApplication;
import com.welvelix.common.ad.AdController;
import com.welvelix.common.ad.config.AdRemoteConfigController;
import com.welvelix.common.appupdate.UpdateController;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.track.handler.FirebaseTrackHandler;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;
import dev.seltadex.apps.anexplorer.ads.FEAdPresenterFactory;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.misc.SAFManager;

import java.util.Random;

/**
 * The app's start: sets up logging and tracking, then the app's parts.
 */
public class DocumentsApplication extends ThinkApplication {
    /**
     * Set in onCreate from the UI mode; at most one of the two is true.
     */
    public static boolean isWatch;
    public static boolean isTelevision;

    private static RootsCache sRootsCache;
    private static SAFManager sSAFManager;

    private static final ThLog gDebug = ThLog.fromClass(DocumentsApplication.class);

    // The code holds no container id of its own (DeveloperActivity only shows placeholders); the
    // values come from the default container shipped in res/raw.
    private static final String GTM_CONTAINER_ID = "GTM-DEFAULT";

    @Override
    public void onCreate() {
        super.onCreate();
        ThLog.registerCommonModule(true);
        EasyTracker.getInstance().setApplication(this);
        EasyTracker.getInstance().addHandler(new FirebaseTrackHandler(this));

        final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as normal mode, leaving both flags false.
        final int modeType = uiModeManager != null ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_NORMAL;
        isWatch = modeType == Configuration.UI_MODE_TYPE_WATCH;
        isTelevision = modeType == Configuration.UI_MODE_TYPE_TELEVISION;
        sRootsCache = new RootsCache(this);
        sSAFManager = new SAFManager(this);
        FirebaseApp.initializeApp(this);
        // A negative stored number means none yet; the new one is 0 to 99 and is kept for later
        // starts. initRemoteConfig reads it, so this must come first.
        if (MainConfigHost.getUserRandomNumber(this) < 0) {
            MainConfigHost.setUserRandomNumber(this, new Random().nextInt(100));
        }
        // Stored only when none is kept yet (zero or less), so later starts keep the first time.
        if (MainConfigHost.getFreshInstallTime(this) <= 0) {
            MainConfigHost.setFirstInstallTime(this, System.currentTimeMillis());
        }
        initRemoteConfig();
        UpdateController.getInstance().init(new UpdateController.UpdateInitParamCallback() {
            @Override
            public int getVersionCode() {
                try {
                    // A missing package info gives version code 0 after logging.
                    return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    gDebug.e(e);
                    return 0;
                }
            }

            @Override
            public Context getContext() {
                return DocumentsApplication.this;
            }

            @Override
            public boolean isInChinaMainLand() {
                return false;
            }
        });
    }

    public static RootsCache getRootsCache() {
        return sRootsCache;
    }

    /**
     * The context is not used; both overloads return the same cache.
     */
    public static RootsCache getRootsCache(Context context) {
        return sRootsCache;
    }

    public static SAFManager getSAFManager(Context context) {
        return sSAFManager;
    }

    public static ContentProviderClient acquireUnstableProviderOrThrow(ContentResolver resolver, String authority) throws RemoteException {
        // acquireUnstableContentProviderClient returns null when no provider has the authority;
        // that becomes a RemoteException, so callers handle one failure path and own the returned
        // client.
        final ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authority);
        if (client == null) {
            throw new RemoteException("Failed to acquire provider for " + authority);
        }
        return client;
    }

    private void initRemoteConfig() {
        // Both flags come from the local config and default to false; R.xml.frc_defaults gives the
        // values before any fetch.
        FrcHelper.init(MainConfigHost.gConfigProxy.getValue(this, "frc_test_enabled", false),
                MainConfigHost.gConfigProxy.getValue(this, "frc_force_refresh_enabled", false),
                R.xml.frc_defaults, new FrcHelper.FrcHelperCallback() {
                    @Override
                    public void onRefresh() {
                        gDebug.d("Frc refreshed, version: " + FrcHelper.getVersionId());
                    }
                });
        GtmHelper.init(this, GTM_CONTAINER_ID, R.raw.gtm_default_container, new GtmHelper.GtmHelperCallback() {
            @Override
            public void onReady() {
                // One fetcher and one parser are shared by both controllers, so app and ad values
                // are read the same way; the parser takes the stored user random number.
                RemoteConfigFetcher fetcher = new GtmFrcRemoteConfigFetcher();
                RemoteConfigValueParser valueParser = new RemoteConfigValueParser(
                        MainConfigHost.getUserRandomNumber(DocumentsApplication.this), fetcher.getDefaultString());
                AppRemoteConfigController.getInstance().init(fetcher, valueParser);
                AdRemoteConfigController.getInstance().init(fetcher, valueParser);
                // Called only after both controllers are set up.
                onRemoteConfigReady();
            }

            @Override
            public void onRefresh() {
                gDebug.d("Gtm refreshed, version: " + GtmHelper.getGtmVersionId());
            }
        });
    }

    /**
     * Remote config is ready: the parts that read it at start go here (AdController.init needs
     * AdRemoteConfigController ready).
     */
    private void onRemoteConfigReady() {
        AdController.getInstance().init(this, new FEAdPresenterFactory(), new FEAdConfigDataProvider(this));
    }
}
