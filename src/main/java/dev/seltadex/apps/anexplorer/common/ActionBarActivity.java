package dev.seltadex.apps.anexplorer.common;

import com.welvelix.common.activity.ThinkActivity;

import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

/**
 * The base of the app's screens with an action bar: the status bar takes a darker shade of the
 * primary colour.
 */
public class ActionBarActivity extends ThinkActivity {

    public void setUpDefaultStatusBar() {
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(Utils.getStatusBarColor(SettingsActivity.getPrimaryColor()));
        }
    }
}
