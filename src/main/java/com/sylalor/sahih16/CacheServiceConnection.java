/*
 * Binds Audio63233 to AudioCacheService. On connect it stores the service, marks it bound and asks
 * it to load or queue this screen's cache file. On loss it clears the bound flag and releases the
 * cache service through the activity.
 */
package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    
    final Audio63233 activity;
    
    CacheServiceConnection(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        activity.audioCacheService.loadOrQueue("Audio63233_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // The cache task and service are dropped on loss so nothing keeps using a dead service.
        activity.releaseCacheService();
    }
}
