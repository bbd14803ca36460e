package com.welvelix.common.business;

/**
 * A task that TaskManager keeps track of while it runs.
 */
public interface ManagedTask {
}
