// Stand-in for MoPub's SdkConfiguration (the real SDK is not served here): holds the ad unit id and log level it is given.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {
    private final String mAdUnitId;
    private final MoPubLog.LogLevel mLogLevel;

    private SdkConfiguration(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mLogLevel = builder.mLogLevel;
    }

    public static class Builder {
        private final String mAdUnitId;
        private MoPubLog.LogLevel mLogLevel;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
