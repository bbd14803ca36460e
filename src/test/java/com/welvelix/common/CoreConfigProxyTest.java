package com.welvelix.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigProxyTest {

    @Test
    public void settingsGoToTheFileTheCallersName() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences file = context.getSharedPreferences("ez_main", Context.MODE_PRIVATE);
        assertTrue(MainConfigHost.setUserMode(context, 1));
        assertEquals(1, file.getInt("user_mode", -1));

        // MainConfigHost reads and writes some keys on the file directly.
        assertTrue(MainConfigHost.gConfigProxy.setValue(context, "first_install_time", 42L));
        assertEquals(42L, MainConfigHost.getFreshInstallTime(context));
        file.edit().clear().commit();
    }
}
