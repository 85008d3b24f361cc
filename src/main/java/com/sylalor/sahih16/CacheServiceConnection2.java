package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and loads its index file.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio63235 player;

    CacheServiceConnection2(Audio63235 paramPlayer) {
        player = paramPlayer;
    }

    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        AudioCacheService service = (AudioCacheService)((ServiceBinder)paramIBinder).getService();
        player.cacheService = service;
        player.cacheBound = true;
        service = player.cacheService;
        // The index file name is fixed, so every bind reads the same index.
        String string = "Audio63235_cache.dat";
        service.loadOrQueue(string);
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
        // On disconnect the bound flag is cleared before the lost service is dropped.
        player.cacheBound = false;
        player.releaseCacheService();
    }
}
