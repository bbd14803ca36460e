/*
 * Reports an EMUI system when the ro.build.version.emui property is non-empty. Otherwise it falls
 * back to whether a given package is installed, checked through NavUtils.gContext.
 */
package com.welvelix.common.util.roms;

import android.text.TextUtils;

import com.welvelix.common.util.NavUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;

public class HuaweiUtils extends RomUtilsController.BaseRomUtils {

    public HuaweiUtils() {
    }

    static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public static boolean isEmui() {
        String emuiString = AndroidUtils.getSystemProperty("ro.build.version.emui");
        if(!TextUtils.isEmpty(emuiString)) {
            return true;
        } else {
            return AndroidUtils.isAppInstalled(NavUtils.gContext, "");
        }
    }
}
