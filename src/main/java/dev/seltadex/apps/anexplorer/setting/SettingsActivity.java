package dev.seltadex.apps.anexplorer.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.welvelix.common.util.NavUtils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The app's settings as the screens read them: theme colours and whether deletes go to the
 * recycle bin, from the default preferences, with the app's colours and an enabled bin by
 * default.
 */
public class SettingsActivity {

    public static final String KEY_PRIMARY_COLOR = "primaryColor";
    public static final String KEY_ACCENT_COLOR = "accentColor";
    public static final String KEY_RECYCLE_BIN = "recycleBin";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getPrimaryColor() {
        final Context context = NavUtils.gContext;
        return getPreferences(context).getInt(KEY_PRIMARY_COLOR, ContextCompat.getColor(context, R.color.primaryColor));
    }

    public static int getAccentColor() {
        final Context context = NavUtils.gContext;
        return getPreferences(context).getInt(KEY_ACCENT_COLOR, ContextCompat.getColor(context, R.color.accentColor));
    }

    public static boolean getRecycleBinState(Context context) {
        return getPreferences(context).getBoolean(KEY_RECYCLE_BIN, true);
    }
}
