// Stand-in for MoPub's MoPubAdRenderer (the real SDK is not served here): the type of what MoPubNative.registerAdRenderer takes.
package com.mopub.nativeads;

/**
 * Empty here, where MoPub's interface declares creating and rendering the ad's views.
 */
public interface MoPubAdRenderer {
}
