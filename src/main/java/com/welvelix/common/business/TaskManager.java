/*
 * Shared registry of running tasks by id, from one lazily created instance.
 */
package com.welvelix.common.business;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Running managed tasks by task id, held weakly.
 */
public class TaskManager {
    private static TaskManager gInstance;

    /**
     * Weak values do not keep a task alive; after collection the entry stays and get() returns
     * null. Null keys and values are rejected.
     */
    public Map<String, WeakReference<ManagedTask>> mManagedTasks = new ConcurrentHashMap<>();

    public static synchronized TaskManager getInstance() {
        if (gInstance == null) {
            gInstance = new TaskManager();
        }
        return gInstance;
    }
}
