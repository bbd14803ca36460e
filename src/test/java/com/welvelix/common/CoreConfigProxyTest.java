package com.welvelix.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigProxyTest {

    @Test
    public void settingsGoToTheFileTheCallersName() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences file = context.getSharedPreferences("ez_main", Context.MODE_PRIVATE);
        // Unset keys give the callers' defaults.
        assertEquals(1, MainConfigHost.getUserModeUserApp(context));
        assertFalse(MainConfigHost.isDebugEnabled(context));

        assertTrue(MainConfigHost.setUserMode(context, 1));
        assertEquals(1, file.getInt("user_mode", -1));
        assertEquals(1, MainConfigHost.getUserMode(context));
        MainConfigHost.setNeverShowRecommendtoUsEzGallery(context, true);
        assertTrue(MainConfigHost.gConfigProxy.getValue(context, "never_recommend_to_us_ez_gallery", false));

        // MainConfigHost reads and writes some keys on the file directly.
        assertTrue(MainConfigHost.gConfigProxy.setValue(context, "first_install_time", 42L));
        assertEquals(42L, MainConfigHost.getFreshInstallTime(context));
        MainConfigHost.setRecycleBinPath(context, "/bin");
        assertEquals("/bin", MainConfigHost.gConfigProxy.getValue(context, "recycle_bin_path", (String) null));
        // A null string removes the key.
        assertTrue(MainConfigHost.gConfigProxy.setValue(context, "recycle_bin_path", (String) null));
        assertNull(MainConfigHost.getRecycleBinPath(context));
        file.edit().clear().commit();
    }
}
