package com.welvelix.common;

/**
 * Remote config fetcher interface.
 */
public interface RemoteConfigFetcher {
    /**
     * Check if remote config service is ready.
     */
    boolean isReady();

    /**
     * Check if specified string key exist or not.
     */
    boolean doesStringKeyExist(String key);

    long getDefaultLong();
    String getDefaultString();
    String getString(String key);
    long getLong(String key);
}
