/*
 * Reads and writes ad settings in the private "ad_config" SharedPreferences file and decides
 * whether an ad vendor is enabled. The setValue overloads get an editor from
 * createPreferenceEditor and commit it, returning false when no preferences are available.
 * isAdVendorEnabled builds the set of disabled vendors once, from the stored pipe-separated list
 * or a resource default, and caches it in gDisabledAdVendors. Nothing in this class clears that
 * cache, so a later write to the list key is not seen in the same process.
 */
package com.welvelix.common.ad.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.welvelix.common.ad.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The class to get and set config values about the ads, stored in preferences.
 */
public class AdConfigHost {

    private static final String TAG = "AdConfigHost";
    /**
     * Cache of disabled vendor names, null until the first isAdVendorEnabled call; volatile so the
     * double-checked read sees a fully built set.
     */
    public static volatile Set<String> gDisabledAdVendors;

    private static final String KEY_DISABLED_AD_VENDORS = "disabled_vendor_list";
    private static final String KEY_USE_TEST_AD = "use_test_ad";

    private static final String PREFERENCE_NAME = "ad_config";
    /**
     * Sentinel stored to mean that no vendors are disabled, because an empty or missing value
     * falls back to the resource defaults instead.
     */
    private static final String EMPTY_STRING = "EMPTY_ARRAY";

    public static boolean setValue(Context context, String fieldName, long value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        if (editor == null) {
            return false;
        }
        editor.putLong(fieldName, value);
        // commit writes synchronously and returns whether the write to storage succeeded.
        return editor.commit();
    }


    public static boolean setValue(Context context, String fieldName, String value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        if (editor == null) {
            return false;
        }
        editor.putString(fieldName, value);
        return editor.commit();
    }

    /**
     * Returns defValue when the key is absent or the preferences object is null.
     */
    public static String getValue(Context context, String fieldName, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getString(fieldName, defValue);
        }
        return defValue;
    }

    public static SharedPreferences.Editor createPreferenceEditor(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return null;
        }

        return preferences.edit();
    }

    public static boolean doesUseTestAds(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }

        // Test ads stay off unless the flag has been stored as true.
        return preferences.getBoolean(KEY_USE_TEST_AD, false);
    }

    public static boolean isAdVendorEnabled(Context context, String adVendorName) {
        // Double-checked locking: only the first caller builds the set, and threads racing with it
        // wait on the class lock and then reuse its result.
        if (gDisabledAdVendors == null) {
            synchronized (AdConfigHost.class) {
                if (gDisabledAdVendors == null) {
                    Set<String> disabledAdVendors = new HashSet<>();
                    String[] disableVendors = null;
                    SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    String value = null;
                    if (preferences != null) {
                        value = preferences.getString(KEY_DISABLED_AD_VENDORS, null);
                    }
                    Log.i(TAG, "Get enabled vendor list from preference: " + value);
                    // There are three cases. A null or empty value uses the resource default list.
                    // The sentinel leaves the set empty, so every vendor is enabled. Anything else
                    // is split on the pipe; for example, "A|B" disables A and B.
                    if (TextUtils.isEmpty(value)) {
                        disableVendors = context.getResources().getStringArray(R.array.default_disabled_ad_vendors);
                        Log.i(TAG, "Get default vendors: " + TextUtils.join("|", disableVendors));
                    } else if (EMPTY_STRING.equals(value)) {
                        Log.i(TAG, "Vendor list from preference is empty");
                    } else {
                        // The pipe is escaped because split takes a regular expression, in which a
                        // bare pipe would match the empty string.
                        disableVendors = value.split("\\|");
                    }

                    if(disableVendors != null) {
                        Collections.addAll(disabledAdVendors, disableVendors);
                    }
                    // Assigned only after the set is fully built, so other threads never see a
                    // partial set.
                    gDisabledAdVendors = disabledAdVendors;
                }
            }
        }

        // A vendor is enabled exactly when its name is absent from the set, so unknown names count
        // as enabled.
        return !gDisabledAdVendors.contains(adVendorName);
    }
}
