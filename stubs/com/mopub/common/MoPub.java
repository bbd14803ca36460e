// Stand-in for MoPub's MoPub (the real SDK is not served here): records the configuration and answers finished on the main looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    private static boolean gInited;
    private static SdkConfiguration gSdkConfiguration;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        gSdkConfiguration = sdkConfiguration;
        new Handler(Looper.getMainLooper()).post(() -> {
            gInited = true;
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }
}
