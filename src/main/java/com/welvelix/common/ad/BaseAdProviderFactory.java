/*
 * Base for per-vendor ad provider factories: subclasses supply vendor initialization and provider
 * creation. init calls initAdVendor only when the factory is not yet initialized, has a non-empty
 * vendor name, and AdConfigHost reports the vendor as enabled for the app context held by
 * AdConfigController's data provider. mInited takes initAdVendor's result, so a false return lets
 * a later init call try again.
 */
package com.welvelix.common.ad;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.AdProvider;

public abstract class BaseAdProviderFactory implements AdProviderFactory {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String mAdVendor;
    public boolean mInited = false;

    public BaseAdProviderFactory(String adVendor) {
        mAdVendor = adVendor;
    }

    public abstract AdProvider createAdProvider(Context context, String adPresenterStr, AdProviderEntity adProviderEntity);

    public abstract boolean initAdVendor(Context context);

    public void init(Context context) {
        if (mInited) {
            gDebug.d("Already inited. Don't init again. AdVendor: " + mAdVendor);
        } else if (TextUtils.isEmpty(mAdVendor)) {
            gDebug.w("AdVendor is null. Stop init.");
        } else {
            gDebug.d("Init ad vendor: " + mAdVendor);
            AdConfigController instance = AdConfigController.getInstance();
            instance.checkDataProvider();
            // The enabled check uses the data provider's app context, while initAdVendor receives
            // the caller's context.
            if (AdConfigHost.isAdVendorEnabled(instance.mDataProvider.mAppContext, mAdVendor)) {
                mInited = initAdVendor(context);
            } else {
                gDebug.d("AdVendor is not enabled. Don't init it. AnVendor: " + mAdVendor);
            }
        }
    }

    @Override
    public String toString() {
        return "AdProviderFactory with Vendor: " + mAdVendor;
    }
}
