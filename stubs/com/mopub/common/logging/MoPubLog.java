// Stand-in for MoPub's MoPubLog (the real SDK is not served here): only the log levels the app picks from.
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel {
        DEBUG,
        NONE
    }
}
