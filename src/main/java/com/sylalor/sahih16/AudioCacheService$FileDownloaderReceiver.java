package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and passes them on as AudioCache broadcasts.
 * Uris not in the cache are ignored, for example after a new cache file was loaded.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
  final AudioCacheService service;

  public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
     this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
     String action = intent.getAction();
     if("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String downloadingUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
        // Reads service.cache without a null check; this relies on the receiver being unregistered
        // in onDestroy before the cache is cleared.
        if(downloadingUri != null && downloadingUri.length() > 0 && this.service.cache.hasItem(downloadingUri)) {
           String downloadingPath = intent.getStringExtra("com.sylalor.sahih16.extra.TO_PATH");
           this.service.cache.setStatus(downloadingUri, CacheStatus.DOWNLOADING);
           this.service.broadcastDownloading(downloadingUri, downloadingPath);
        }
     }

     // Starts a fresh if chain, but DOWNLOADING never matches any of the actions below, so only
     // one branch runs.
     if("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String downloadedUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
        if(downloadedUri != null && downloadedUri.length() > 0 && this.service.cache.hasItem(downloadedUri)) {
           String downloadedPath = intent.getStringExtra("com.sylalor.sahih16.extra.TO_PATH");
           // Marks the item as having a file, which later hasFile checks depend on.
           this.service.cache.setItemFlag(downloadedUri, true);
           this.service.cache.setStatus(downloadedUri, CacheStatus.DOWNLOADED);
           boolean autoplay = intent.getBooleanExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
           this.service.broadcastDownloaded(downloadedUri, downloadedPath, autoplay);
        }
     } else if("com.sylalor.sahih16.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String cancelledUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
        if(cancelledUri != null && cancelledUri.length() > 0 && this.service.cache.hasItem(cancelledUri)) {
           this.service.cache.setStatus(cancelledUri, CacheStatus.CANCELLED);
        }
     } else if("com.sylalor.sahih16.FileDownloader.broadcast.ERROR".equals(action)) {
        String failedUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
        if(failedUri != null && failedUri.length() > 0 && this.service.cache.hasItem(failedUri)) {
           this.service.cache.setStatus(failedUri, CacheStatus.ERROR);
           String message = intent.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");
           if(message != null && message.length() > 0) {
              // The downloader's message is sent in the FILE extra, not as ERROR_MESSAGE.
              this.service.broadcastFileError(message);
              return;
           }

           this.service.broadcastError();
        }
     }

  }
}
