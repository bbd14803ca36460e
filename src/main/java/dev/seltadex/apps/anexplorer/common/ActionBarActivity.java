/*
 * Screens call setUpDefaultStatusBar themselves, as DocumentsActivity does from setUpStatusBar,
 * and every activity result passes through onActivityResult, which acts only on the storage
 * request code.
 */
package dev.seltadex.apps.anexplorer.common;

import android.content.Intent;

import com.welvelix.common.activity.ThinkActivity;

import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

/**
 * The base of the app's screens with an action bar: the status bar takes a darker shade of the
 * primary colour, and the card folder grant asked for with SAFManager.takeCardUriPermission is kept.
 */
public class ActionBarActivity extends ThinkActivity {

    public void setUpDefaultStatusBar() {
        // setStatusBarColor exists from Lollipop on, so older systems keep the theme's colour.
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(Utils.getStatusBarColor(SettingsActivity.getPrimaryColor()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grant is made persistable so it outlasts a restart; a cancelled request changes
        // nothing.
        if (requestCode == SAFManager.ADD_STORAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
