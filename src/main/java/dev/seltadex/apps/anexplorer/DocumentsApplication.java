package dev.seltadex.apps.anexplorer;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkApplication;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.track.handler.FirebaseTrackHandler;

/**
 * The app's start: sets up logging and tracking, then the app's parts.
 */
public class DocumentsApplication extends ThinkApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ThLog.registerCommonModule(true);
        EasyTracker.getInstance().setApplication(this);
        EasyTracker.getInstance().addHandler(new FirebaseTrackHandler(this));
    }
}
