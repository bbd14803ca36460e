package com.welvelix.common;

/**
 * Marks a host that keeps its running BaseAsyncTasks across a configuration change and hands them
 * to the new instance.
 */
public interface IAsyncTaskRetainable {
}
