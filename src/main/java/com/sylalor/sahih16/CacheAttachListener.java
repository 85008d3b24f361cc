package com.sylalor.sahih16;

/**
 * Listener the service attaches to its own map: each status change goes out as a broadcast.
 */
final class CacheAttachListener implements CacheListener {
    final AudioCacheService service;

    CacheAttachListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        // Each change is passed on at once, with its URI and new status.
        service.broadcastStatusChange(uri, status);
    }
}
