/*
 * Abstract base for splash presenters that fixes the callback type to plain AdCallback. Subclasses
 * supply setAdProviderCallback, doLoadAd and destroy, and inherit the fallback order.
 */
package com.welvelix.common.ad.presenter;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.callback.AdCallback;
import com.welvelix.common.ad.provider.AdProvider;

public abstract class SplashAdPresenter extends BaseAdPresenter<AdCallback> {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    protected SplashAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders) {
        super(context, adPresenterStr, adProviders);
    }

}
