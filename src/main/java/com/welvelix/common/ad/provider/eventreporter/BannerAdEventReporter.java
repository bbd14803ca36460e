/*
 * Declares no members of its own; gives banner ads a distinct AdEventReporter type.
 */
package com.welvelix.common.ad.provider.eventreporter;

public interface BannerAdEventReporter extends AdEventReporter {
}
