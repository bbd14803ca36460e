// Stand-in for MoPub's MoPubErrorCode (the real SDK is not served here): the stand-in loads never fail, so no code is ever given.
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
