package com.welvelix.common.ad;

/**
 * The type of the ad provider factories AdController keeps per vendor; callers use them as BaseAdProviderFactory.
 */
public interface AdProviderFactory {
}
