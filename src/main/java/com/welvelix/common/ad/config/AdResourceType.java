/*
 * Two resources to choose from: the ad's icon and its cover image.
 */
package com.welvelix.common.ad.config;

/**
 * The resources of a native ad that can be preloaded.
 */
public enum AdResourceType {
    AdIcon,
    AdCoverImage
}
