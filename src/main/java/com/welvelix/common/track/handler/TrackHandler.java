package com.welvelix.common.track.handler;

/**
 * A receiver of EasyTracker's page views and events.
 */
public interface TrackHandler {
}
