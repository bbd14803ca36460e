/*
 * A holder of one mutable map from string keys to any object, with no logic.
 */
package dev.seltadex.apps.anexplorer.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved state that may hold any object, not only parcelables. It lives in memory only, so it
 * survives a configuration change but not the end of the process.
 */
public class BundleHacked {
    public final Map<String, Object> mObjectMap = new HashMap<>();
}
