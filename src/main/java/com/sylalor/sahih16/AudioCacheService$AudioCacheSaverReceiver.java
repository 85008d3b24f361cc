package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results. On every outcome, success or not, the save is marked done and
 * any pending load is started, so a file switch is never stuck behind a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.sylalor.sahih16.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         String savedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(savedName != null && savedName.equals(this.service.savingFileName)) {
            this.service.broadcastSaved(savedName);
            this.service.saving = false;
            this.service.savingFileName = "";
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               // loadCache may clear pendingFileName itself; clearing it here again also covers a
               // load that loadCache skipped as a duplicate.
               this.service.loadCache(this.service.pendingFileName);
               this.service.pendingFileName = "";
               return;
            }
         }
      } else if("com.sylalor.sahih16.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         String cancelledName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(cancelledName != null && cancelledName.equals(this.service.savingFileName)) {
            this.service.broadcastCancelled(cancelledName);
            this.service.saving = false;
            this.service.savingFileName = "";
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.loadCache(this.service.pendingFileName);
               this.service.pendingFileName = "";
               return;
            }
         }
      } else if("com.sylalor.sahih16.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         String failedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
         if(failedName != null && failedName.equals(this.service.savingFileName)) {
            this.service.broadcastError();
            this.service.saving = false;
            this.service.savingFileName = "";
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.loadCache(this.service.pendingFileName);
               this.service.pendingFileName = "";
               return;
            }
         }
      }

   }
}
