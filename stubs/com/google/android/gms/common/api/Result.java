// Stand-in for Google Play services' Result (the real SDK is not served here): a call result carrying its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
