// Stand-in for Facebook Audience Network's Ad (the real SDK is not served here): the ad an AdListener callback is about.
package com.facebook.ads;

public interface Ad {
}
