/*
 * Binds the player to the audio cache service. On connect it stores the service, marks it bound
 * and asks it to load or queue the player's own cache file. On disconnect it clears the bound flag
 * and has the player release the service.
 */
package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio63235 player;

    CacheServiceConnection2(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        player.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        player.cacheBound = true;
        player.cacheService.loadOrQueue("Audio63235_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect the bound flag is cleared before the lost service is dropped.
        player.cacheBound = false;
        player.releaseCacheService();
    }
}
