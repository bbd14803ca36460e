// Stand-in for Facebook Audience Network's NativeAdListener (the real SDK is not served here): adds the media-downloaded callback.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
