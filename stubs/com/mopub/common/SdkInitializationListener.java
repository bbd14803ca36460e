// Stand-in for MoPub's SdkInitializationListener (the real SDK is not served here): told when MoPub.initializeSdk has finished.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
