package com.welvelix.common.ad;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.AdProvider;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;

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
        StringBuilder sb;
        if (mInited) {
            ThLog thLog = gDebug;
            sb = new StringBuilder();
            sb.append("Already inited. Don't init again. AdVendor: ");
            sb.append(mAdVendor);
            thLog.d(sb.toString());
        } else if (TextUtils.isEmpty(mAdVendor)) {
            gDebug.w("AdVendor is null. Stop init.");
        } else {
            gDebug.d("Init ad vendor: " + mAdVendor);
            AdConfigController instance = AdConfigController.getInstance();
            String str = mAdVendor;
            instance.checkDataProvider();
            if (AdConfigHost.isAdVendorEnabled(((FEAdConfigDataProvider)instance.mDataProvider).mAppContext, str)) {
                mInited = initAdVendor(context);
            } else {
                ThLog thLog2 = gDebug;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("AdVendor is not enabled. Don't init it. AnVendor: ");
                sb2.append(mAdVendor);
                thLog2.d(sb2.toString());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AdProviderFactory with Vendor: ");
        sb.append(mAdVendor);
        return sb.toString();
    }
}
