/*
 * Static helpers over Android platform services: file URIs, readable byte counts, region and
 * system-property lookup, package, network, screen and vibration state, layout direction, tablet
 * detection, dp conversion, theme color lookup and fixed-ratio measure specs. Each method works
 * from the Context or values passed in and returns at once. Caught exceptions and failures are
 * reported through the static gDebug logger. isTablet stores its answer in gDeviceType on the
 * first call and reuses it afterwards. Several methods branch on Build.VERSION.SDK_INT so newer
 * APIs are reached only on levels that provide them.
 */
package com.welvelix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.FileProvider;

import com.welvelix.common.ThLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidUtils {


    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    public static Uri getFileUri(Context context, File file) {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? getFileUri(context, file, true) : getFileUri(context, file, false);
    }
    public static Uri getFileUri(Context context, File file, boolean useProvider) {
        // A null file gives a null URI on every path.
        if (file == null) {
            return null;
        }
        if (!useProvider || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // The authority is the package name plus ".core.fileProvider". It must match a provider
        // declared in the manifest, or FileProvider.getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".core.fileProvider", file);
    }

    public static String getHumanFriendlyByteCount(long byteCount) {
        if (byteCount == 0L) {
            return "0";
        } else {
            // Counts from 1 to 1023 come back as bare digits with no unit.
            if (byteCount < 1024L) {
                return byteCount + "";
            } else {
                // exp is the base-1024 logarithm truncated to an int. For 5000 bytes the ratio is
                // about 1.23, so exp is 1; for 3,000,000 it is about 2.15, so exp is 2.
                int exp = (int)(Math.log(byteCount) / Math.log(1024.0D));
                String postfix = "" + "".charAt(exp - 1);
                // Uses DebugUtils.gLocale when it is set, otherwise the device default locale.
                Locale locale = DebugUtils.gLocale != null ? DebugUtils.gLocale : Locale.getDefault();
                // The mantissa is byteCount divided by 1024^exp, so 5000 bytes gives about 4.88.
                return String.format(locale, "", byteCount / Math.pow(1024.0D, exp), postfix);
            }
        }
    }


    /**
     * Prefers the SIM country ISO code in upper case. With no telephony service or an empty SIM
     * code, it falls back to the default locale's country, which can itself be empty.
     */
    public static String getRegion(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = null;
        if (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
            String simCountryISO = tm.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountryISO)) {
                countryCode = simCountryISO.toUpperCase();
            }
        }

        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
        }

        return countryCode;
    }

    /**
     * android.os.SystemProperties is outside the public SDK, so its static get(String) is reached
     * by reflection. Any failure, whether the class, the method or the call, is logged and gives
     * null.
     */
    public static String getSystemProperty(String propName) {
        String value = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String)get.invoke(null, propName);
        } catch (Exception e) {
            gDebug.e(e);
        }

        return value;
    }

    /**
     * Reports installed only when getPackageInfo finds the package. NameNotFoundException and a
     * null PackageManager both give false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        PackageManager pManager = appContext.getPackageManager();
        if(pManager == null) {
            return false;
        }

        try {
            pManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when an active network exists and reports itself available. A missing service or
     * no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable();
        }
    }



    /**
     * Does nothing for a null context, and logs when the package has no launch intent.
     */
    public static void openApp(Context context, String packageName) {
        if(context != null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if(intent != null) {
                String action = "";
                if(!TextUtils.isEmpty(action)) {
                    intent.setAction(null);
                }

                // NEW_TASK lets the launch work from a context that is not an Activity. Without
                // it, starting from such a context throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Launch failures are logged, not passed on to the caller.
                    context.startActivity(intent);
                } catch (Exception e) {
                   gDebug.e(e);
                }
            } else {
                gDebug.e("Failed to get getLaunchIntentForPackage from packageName: " + packageName);
            }
        }
    }


    public static boolean isRTL(Context ctx) {
        // Below API 17 there is no layout direction API, so left-to-right is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        } else {
            Resources res = ctx.getResources();
            Configuration config = res.getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the screen is reported as on.
        if(powerManager == null) {
            gDebug.e("PowerManager is null, return true as default");
            return true;
        }
        // Below API 20 only isScreenOn exists; from 20 on, isInteractive is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isScreenOn();
        } else {
            return powerManager.isInteractive();
        }
    }
    /**
     * Vibrates for the given number of milliseconds when a Vibrator service exists. The int is
     * widened to the long that vibrate takes.
     */
    public static void vibratePhone(Context context, int timeMilliseconds) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null) {
            v.vibrate(timeMilliseconds);
        }
    }

    public static String gProcessNameCache = null;

    /**
     * Cached device class: 0 not yet computed, 1 not a tablet, 2 tablet. Only isTablet sets it.
     */
    public static int gDeviceType = 0;

    public static boolean isTablet(Context context) {
        // Computed once from the first caller's configuration. Later calls return the cached
        // answer whatever context they pass.
        if(gDeviceType == 0) {
            int screenLayout = context.getResources().getConfiguration().screenLayout;
            // The large and xlarge screen size classes count as tablets; small, normal and
            // undefined do not.
            if((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                gDeviceType = 2;
            } else {
                gDeviceType = 1;
            }
        }

        return gDeviceType == 2;
    }

    public static int dpToPx(Context context, float dp) {
        // The float result is truncated toward zero. For example, 10dp at density 1.5 gives 15,
        // and 1dp at density 2.625 gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The color resource that the theme attribute points at, else the default one.
     */
    public static int getColorResIdOfAttr(Context context, int attrId, int defaultColorResId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attrId});
        // getResourceId returns the default when the theme leaves the attribute unset or it is not
        // a resource reference.
        int resId = typedArray.getResourceId(0, defaultColorResId);
        // The TypedArray is pooled, so it is recycled only after the value has been read.
        typedArray.recycle();
        return resId;
    }

    /**
     * Measure specs that keep the ratio ratioW:ratioH within the given width.
     */
    public static int[] calculatorRatioMeasureSpec(int widthMeasureSpec, int heightMeasureSpec, int ratioW, int ratioH) {
        // If either ratio part is zero or negative, both specs come back unchanged.
        if (ratioW > 0 && ratioH > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Integer division truncates. Width 1080 at 16:9 gives 1080*9/16 = 607. Both
            // dimensions become EXACTLY.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(width * ratioH / ratioW, View.MeasureSpec.EXACTLY);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        }
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
