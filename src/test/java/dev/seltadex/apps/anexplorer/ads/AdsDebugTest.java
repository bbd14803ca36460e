/*
 * Checks the ad debugging screens under Robolectric. The first test checks that the app start
 * initialises the enabled ad vendors and that the status screen lists each vendor with its state.
 * The second checks that switches in the debug list store their settings and that one item opens
 * the status screen. AdsFreshStart is reset before and after every test. tearDown also clears the
 * killed-process record, because one switch ends the process and ShadowProcess would otherwise
 * still report that in a later test.
 */
package dev.seltadex.apps.anexplorer.ads;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.welvelix.common.ad.AdsFreshStart;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListItemView;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsDebugTest {
    private Application mApp;

    @Before
    public void setUp() {
        AdsFreshStart.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AdsFreshStart.reset();
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void startInitsEnabledVendorsAndStatusScreenListsThem() throws Exception {
        // Blocks until initialisation started by the application has finished, so the status
        // screen shows final states.
        AdsFreshStart.awaitAdsInited();
        AdProviderStatusActivity status = Robolectric.buildActivity(AdProviderStatusActivity.class).setup().get();
        // The text holds one line per vendor. It is trimmed, split on newlines and compared as a
        // set, so the listing order doesn't matter.
        String text = ((TextView) status.findViewById(R.id.tv_ad_provider_status)).getText().toString();
        // Admob inits from the shipped init info, Facebook needs none, Mopub is on the default disabled list
        assertEquals(new HashSet<>(Arrays.asList("Admob---inited", "Facebook---inited", "Mopub---not inited")),
                new HashSet<>(Arrays.asList(text.trim().split("\n"))));
    }

    // A tap, then the switch's slide runs out
    private static void tap(ThinkList list, int itemId) {
        // Only even-indexed children are cast and checked. Every item whose mItemId matches is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            if (((ThinkListItemView) list.getChildAt(i)).mItemId == itemId) {
                list.getChildAt(i).performClick();
            }
        }
        // Advancing the main looper by one second lets the switch animation and any posted work
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void debugSwitchesStoreSettingsAndOpenProviderStatus() {
        AdsDebugActivity debug = Robolectric.buildActivity(AdsDebugActivity.class).setup().get();
        ThinkList list = debug.findViewById(R.id.tlv_diagnostic);

        // Item ids are matched against mItemId; the assertion after each tap shows which setting
        // that id drives.
        tap(list, 11);
        assertTrue(MainConfigHost.getAlwaysShowAdsEnabled(mApp));
        // Test ads take effect at the next start, so the switch ends the process
        tap(list, 1);
        assertTrue(AdConfigHost.doesUseTestAds(mApp));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Doesn't toggle a setting; it starts the status activity, read back from the shadow's
        // queue.
        tap(list, 21);
        Intent next = shadowOf(debug).getNextStartedActivity();
        assertEquals(AdProviderStatusActivity.class.getName(), next.getComponent().getClassName());
    }
}
