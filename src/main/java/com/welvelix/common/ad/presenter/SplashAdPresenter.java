package com.welvelix.common.ad.presenter;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.callback.AdCallback;

public abstract class SplashAdPresenter extends BaseAdPresenter<AdCallback> {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    protected SplashAdPresenter() {
        super(null, null, null);
    }

}
