package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service, acting only on replies for the file in
 * loadingFileName.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.sylalor.sahih16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         String loadedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(loadedName != null && loadedName.equals(this.service.loadingFileName)) {
            this.service.loadedFileName = loadedName;
            // The loaded map replaces the service cache outright; the old one and its listener are
            // dropped.
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.sylalor.sahih16.extra.AUDIO_CACHE");
            if(loadedName.equals(this.service.pendingFileName)) {
               this.service.pendingFileName = "";
            }

            // The listener is reattached because a map rebuilt from a parcel has none.
            this.service.cache.setListener(new LoadCallback(this));
            this.service.broadcastLoaded(loadedName);
            // The loading flags are cleared last, so a reply for the same name arriving before
            // then is still matched.
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.sylalor.sahih16.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String cancelledName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(cancelledName != null && cancelledName.equals(this.service.loadingFileName)) {
            this.service.broadcastCancelled(cancelledName);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.sylalor.sahih16.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         String failedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(failedName != null && failedName.equals(this.service.loadingFileName)) {
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      }

   }
}
