// Stand-in for Google Play services' PendingResult (the real SDK is not served here): a result handed to its callback later.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit);
}
