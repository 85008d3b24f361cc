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
        player.audioCacheService = service;
        player.cacheBound = true;
        service = player.audioCacheService;
        // The index file name is fixed, so every bind reads the same index.
        String string = "Audio63235_cache.dat";
        service.loadCacheIndex(string);
        Audio63235.access$4600();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
        // On disconnect the bound flag is cleared before access$7400 runs.
        player.cacheBound = false;
        Audio63235.access$7400(player);
        Audio63235.access$4600();
    }
}
