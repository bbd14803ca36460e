/*
 * Splits a provider string into vendor and ad type. For example, "Mopub-Native$2" keeps the raw
 * string for toString, "Mopub-Native" as the provider string, "Mopub" as the vendor and "Native"
 * as the type.
 */
package com.welvelix.common.ad.model;

import com.welvelix.common.ThLog;

public class AdProviderEntity {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String mRawProviderStr;
    public String mProviderStr;
    public String mAdVendor;
    public String mAdType;

    public AdProviderEntity(String providerStr) {
        mRawProviderStr = providerStr;
        // Only a "$" after the first character cuts the suffix; one at index 0 is kept.
        int dollarPos = providerStr.indexOf("$");
        if (dollarPos > 0) {
            providerStr = providerStr.substring(0, dollarPos);
        }
        mProviderStr = providerStr;

        String[] providerInfo = mProviderStr.split("-");
        // Without a "-", vendor and type stay null. Any parts after the second are ignored.
        if (providerInfo.length <= 1) {
            gDebug.e("ProviderStr is in wrong format. Provider: " + mProviderStr);
            return;
        }

        mAdVendor = providerInfo[0].trim();
        mAdType = providerInfo[1].trim();
    }

    public String getProviderStr() {
        return mProviderStr;
    }

    @Override
    public String toString() {
        return mRawProviderStr;
    }
}
