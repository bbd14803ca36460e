/*
 * Three result states, each with a fixed numeric code for storage.
 */
package com.welvelix.common.ui;

/**
 * Result state of a progress dialog. The ordinal picks the result icon; mValue is what is saved.
 */
public enum ProgressState {
    SUCCESS(0), FAILED(1), WARNING(2);

    public final int mValue;

    ProgressState(int value) {
        mValue = value;
    }

    /**
     * Finds a state by its stored code, e.g. 2 gives WARNING; an unknown code such as 3 throws
     * instead of returning null.
     */
    public static ProgressState valueOf(int value) {
        for (ProgressState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown progress state: " + value);
    }
}
