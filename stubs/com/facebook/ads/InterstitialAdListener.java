// Stand-in for Facebook Audience Network's InterstitialAdListener (the real SDK is not served here): adds the display and dismiss callbacks.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
