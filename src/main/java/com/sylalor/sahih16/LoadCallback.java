package com.sylalor.sahih16;

/**
 * Listener attached to a map that has just been loaded: each status change goes out as a broadcast
 * of the receiver's service.
 */
final class LoadCallback implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        // The listener holds the receiver rather than the service, and reaches the service through
        // it.
        receiver.service.broadcastStatusChange(uri, status);
    }
}
