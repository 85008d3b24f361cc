package com.sylalor.sahih16;

/**
 * Progress of one PlaylistStore load or save.
 */
public enum PlaylistStoreState {
    QUEUED,
    RUNNING,
    FINISHED,
    /**
     * begin refuses to start a load or save in this state.
     */
    CANCELLED,
    FAILED
}
