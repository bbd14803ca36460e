/*
 * Process-wide set of live ThinkActivity instances. ThinkActivity adds itself in onCreate and
 * removes itself in onDestroy. Because the store is a HashSet, registering the same instance twice
 * keeps one entry.
 */
package com.welvelix.common.activity;

import java.util.HashSet;
import java.util.Set;

public class ThinkActivityManager {
    public Set<ThinkActivity> mActivities;

    public static ThinkActivityManager gInstance;

    public ThinkActivityManager() {
        // The initial capacity of 4 is only a sizing hint; the set grows as needed.
        mActivities = new HashSet<ThinkActivity>(4);
    }

    public static ThinkActivityManager getInstance() {
        if (gInstance == null) {
            synchronized (ThinkActivityManager.class) {
                if (gInstance == null) {
                    gInstance = new ThinkActivityManager();
                }
            }
        }

        return gInstance;
    }

    public void registerActivity(ThinkActivity activity) {
        mActivities.add(activity);
    }

    public void unregisterActivity(ThinkActivity activity) {
        mActivities.remove(activity);
    }

}
