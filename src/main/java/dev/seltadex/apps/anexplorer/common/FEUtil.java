package dev.seltadex.apps.anexplorer.common;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.util.AndroidUtils;

public class FEUtil {

    /**
     * The region set in the developer panel, else the device's.
     */
    public static String getRegion(Context context) {
        String fakeRegion = MainConfigHost.getFakeRegion(context);
        if (!TextUtils.isEmpty(fakeRegion)) {
            return fakeRegion;
        }
        return AndroidUtils.getRegion(context);
    }
}
