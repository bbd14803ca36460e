/*
 * Runs one Firebase Remote Config fetch-and-activate each time it fires.
 */
package com.welvelix.common;

import java.util.TimerTask;

public final class FrcFetchTask extends TimerTask {

    @Override
    public void run() {
        FrcHelper.firebaseRemoteFetchAndActivate();
    }
}
