/*
 * Hosts the update dialog in an activity of its own: on first creation it reads a VersionInfo from
 * the intent extra KEY_VERSION_INFO and shows UpdateDialogFragment for it.
 */
package com.welvelix.common.appupdate;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvelix.common.activity.ThinkActivity;

public class UpdateDialogActivity extends ThinkActivity {

    public static String KEY_VERSION_INFO = "version_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        // Callers must put a VersionInfo under KEY_VERSION_INFO, and it is rebuilt through
        // VersionInfo.CREATOR.
        UpdateController.VersionInfo versionInfo = intent.getParcelableExtra(KEY_VERSION_INFO);
        DialogFragment dialogFragment = UpdateDialogFragment.newInstance(versionInfo);
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialogFragment.show(fragmentManager, "UpdateDialogFragmentInDialogActivity");
    }
}
