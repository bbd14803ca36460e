/*
 * Plain static getters, not an Activity. Colours resolve from resources through the shared context
 * NavUtils.gContext, which must be set before either colour getter runs.
 */
package dev.seltadex.apps.anexplorer.setting;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.welvelix.common.util.NavUtils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The app's settings as the screens read them: the app's theme colours, and deletes offered to
 * the recycle bin (nothing changes these).
 */
public class SettingsActivity {

    public static int getPrimaryColor() {
        return ContextCompat.getColor(NavUtils.gContext, R.color.primaryColor);
    }

    public static int getAccentColor() {
        return ContextCompat.getColor(NavUtils.gContext, R.color.accentColor);
    }

    public static boolean getRecycleBinState(Context context) {
        return true;
    }
}
