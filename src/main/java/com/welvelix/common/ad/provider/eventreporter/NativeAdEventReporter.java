/*
 * Declares no members of its own; gives native ads a distinct AdEventReporter type.
 */
package com.welvelix.common.ad.provider.eventreporter;

public interface NativeAdEventReporter extends AdEventReporter {
}
