package com.sylalor.sahih16;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
interface CacheListener {
    /**
     * Called for each change with the item's URI and its new status.
     */
    void onStatusChanged(String uri, CacheStatus status);
}
