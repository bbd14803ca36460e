/*
 * Declares no members; rewarded video reporters share the InterstitialAdEventReporter contract.
 */
package com.welvelix.common.ad.provider.eventreporter;

public interface RewardedVideoAdEventReporter extends InterstitialAdEventReporter {
}
