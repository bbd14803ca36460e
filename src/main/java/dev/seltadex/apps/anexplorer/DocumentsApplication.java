package dev.seltadex.apps.anexplorer;

import android.app.UiModeManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.RemoteException;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkApplication;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.track.handler.FirebaseTrackHandler;

import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.misc.SAFManager;

/**
 * The app's start: sets up logging and tracking, then the app's parts.
 */
public class DocumentsApplication extends ThinkApplication {
    public static boolean isWatch;
    public static boolean isTelevision;

    private static RootsCache sRootsCache;
    private static SAFManager sSAFManager;

    @Override
    public void onCreate() {
        super.onCreate();
        ThLog.registerCommonModule(true);
        EasyTracker.getInstance().setApplication(this);
        EasyTracker.getInstance().addHandler(new FirebaseTrackHandler(this));

        final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        final int modeType = uiModeManager != null ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_NORMAL;
        isWatch = modeType == Configuration.UI_MODE_TYPE_WATCH;
        isTelevision = modeType == Configuration.UI_MODE_TYPE_TELEVISION;
        sRootsCache = new RootsCache(this);
        sSAFManager = new SAFManager(this);
    }

    public static RootsCache getRootsCache() {
        return sRootsCache;
    }

    public static RootsCache getRootsCache(Context context) {
        if (sRootsCache == null) {
            sRootsCache = new RootsCache(context);
        }
        return sRootsCache;
    }

    public static SAFManager getSAFManager(Context context) {
        if (sSAFManager == null) {
            sSAFManager = new SAFManager(context);
        }
        return sSAFManager;
    }

    public static ContentProviderClient acquireUnstableProviderOrThrow(ContentResolver resolver, String authority) throws RemoteException {
        final ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authority);
        if (client == null) {
            throw new RemoteException("Failed to acquire provider for " + authority);
        }
        return client;
    }
}
