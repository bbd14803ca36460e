/*
 * Starts the privacy policy screen and checks three things: its WebView loads the policy page with
 * JavaScript enabled, the action bar shows the privacy_policy title, and the swipe container is
 * disabled.
 */
package dev.seltadex.apps.anexplorer;

import android.webkit.WebView;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutPrivacyPolicyTest {

    @Test
    public void privacyPageLoadsItsUrlUnderTheToolbar() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wbFaq);
        // Robolectric's WebView shadow records the last URL it was asked to load, without fetching
        // anything.
        assertEquals("https://policy.example/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.privacy_policy), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.mSwipeContainer.isEnabled());
    }
}
