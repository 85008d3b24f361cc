package com.sylalor.sahih16;

/**
 * Download and playback state of one cached track.
 */
public enum CacheStatus {
    /**
     * NONE is the status a new CacheItem starts with.
     */
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY,
    PLAYING,
    PAUSED,
    STOPPED,
    STREAMING
}
