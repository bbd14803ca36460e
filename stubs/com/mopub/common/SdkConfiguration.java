// Stand-in for MoPub's SdkConfiguration (the real SDK is not served here): takes an ad unit id and log level; the stand-in init needs neither.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {
    private SdkConfiguration(Builder builder) {
    }

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
