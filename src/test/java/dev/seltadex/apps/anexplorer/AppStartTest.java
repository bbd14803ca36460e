/*
 * Checks that Robolectric builds the application class named in the manifest, and that activity
 * lifecycle callbacks and explicit events reach a handler added to the shared EasyTracker
 * instance. The anonymous handler records each callback into a list instead of sending it
 * anywhere. The test can then assert the exact order in which the tracker dispatched them.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;

import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.track.handler.FirebaseTrackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestAndTracksLifecycle() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DocumentsApplication);
        // Filled in dispatch order by the handler overrides; the final assertion compares its
        // toString form.
        final List<String> events = new ArrayList<>();
        EasyTracker.getInstance().addHandler(new FirebaseTrackHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void activityCreate(Activity activity) {
                events.add("create");
            }

            @Override
            public void activityResume(Activity activity) {
                events.add("resume");
            }

            @Override
            public void activityStop(Activity activity) {
                events.add("stop");
            }

            @Override
            public void sendEvent(String eventId, Map<String, String> paramsMap) {
                events.add(eventId);
            }
        });
        // setup() drives create, start and resume, giving "create" then "resume"; pause has no
        // override in the handler, so only stop adds a third entry.
        Robolectric.buildActivity(DocumentsActivity.class).setup().pause().stop();
        EasyTracker.getInstance().sendEvent("opened", null);
        // The event is sent after the activity has stopped, so "opened" must come last in the
        // recorded order.
        assertEquals("[create, resume, stop, opened]", events.toString());
    }
}
