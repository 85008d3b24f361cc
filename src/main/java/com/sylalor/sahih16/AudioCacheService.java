/*
 * Runs an Android service that holds an audio cache map and answers the PendingTask calls by
 * forwarding them to that map. Downloads, saving the map to a file and loading it back are each
 * handed to another service (FileDownloader, AudioCacheSaver, AudioCacheLoader). Their results
 * come back as broadcasts to three receivers that are registered in onCreate and unregistered in
 * onDestroy. The receivers update the shared fields (cache, loadedFileName, pendingFileName and
 * the saving/loading name pairs), and accept a reply only when its file name matches the one in
 * flight. Switching cache files is a two-step chain: loadOrQueue saves the current file, then the
 * saver receiver loads the queued one. The loader receiver swaps in the new map, and every outcome
 * is re-announced through broadcasts in the AudioCache namespace.
 */
package com.sylalor.sahih16;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Callers bound through ServiceBinder get the same PendingTask interface as the map itself, with
 * download, delete and file switching added on top.
 */
public class AudioCacheService extends Service implements PendingTask {
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   CacheListener listener;
   /**
    * Starts as a fresh map and is replaced by the map parcelled back from AudioCacheLoader on
    * LOADED. It is set to null in onDestroy, which is why every delegate below checks for null.
    */
   PendingTask cache = new AudioCacheMap();
   /**
    * Names the file the current map came from. It stays empty until a LOADED broadcast arrives,
    * and loadOrQueue and onDestroy use it to save back to the same file.
    */
   String loadedFileName = "";
   /**
    * Names a file to load once the current save ends. loadOrQueue sets it, and the saver receiver
    * or loadCache clears it.
    */
   String pendingFileName = "";
   boolean saving;
   /**
    * Acts as a guard: saveCache will not start a second save under the same name, and the saver
    * receiver drops replies for any other name. onCreate and every save reply reset it to "".
    */
   String savingFileName;
   boolean loading;
   /**
    * Same role as savingFileName, but for loadCache and the loader receiver.
    */
   String loadingFileName;
   private final Handler handler = new Handler();

   /**
    * Android 13 added the flag argument for runtime receivers, and RECEIVER_NOT_EXPORTED limits
    * delivery to broadcasts from this app. Older releases only offer the two-argument form.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
      } else {
         this.registerReceiver(receiver, filter);
      }
   }

   /**
    * Hands the whole map to AudioCacheSaver as a parcelable extra and records the name. The save
    * finishes asynchronously and the saver receiver clears saving and savingFileName. An empty
    * name, a null cache or a name already being saved is skipped, so repeated calls for one file
    * while its save is running start only one saver.
    */
   private void saveCache(String fileName) {
      if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         intent.putExtra("com.sylalor.sahih16.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
         intent.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
         this.saving = true;
         this.savingFileName = fileName;
         this.startService(intent);
      }

   }

   /**
    * The overrides below forward to the cache and fall back to neutral values (an empty item, "",
    * NONE or false) once onDestroy has dropped the cache.
    */
   @Override
   public final CacheItem getItem(String uri) {
      return this.cache != null?this.cache.getItem(uri):CacheItem.empty();
   }

   @Override
   public final String getCacheDirPath() {
      return this.cache != null?this.cache.getCacheDirPath():"";
   }

   @Override
   public final void setListener(CacheListener listener) {
      this.listener = listener;
   }

   @Override
   public final void setItemInt(String uri, int value) {
      if(this.cache != null) {
         this.cache.setItemInt(uri, value);
      }

   }

   @Override
   public final void setItemStatusAt(String uri, int value, CacheStatus status) {
      if(this.cache != null) {
         this.cache.setItemStatusAt(uri, value, status);
      }

   }

   @Override
   public final void setStatus(String uri, CacheStatus status) {
      if(this.cache != null) {
         this.cache.setStatus(uri, status);
      }

   }

   @Override
   public final void setFilePath(String uri, String path) {
      if(this.cache != null) {
         this.cache.setFilePath(uri, path);
      }

   }

   @Override
   public final void setItemFlag(String uri, boolean flag) {
      if(this.cache != null) {
         this.cache.setItemFlag(uri, flag);
      }

   }

   /**
    * Returns true when the file is already on disk or a download was started. Returns false for an
    * empty uri, a null cache, or when ConnectivityChecker reports offline. With overwrite false, a
    * recorded file whose path still exists only triggers ALREADY_IN_CACHE; an entry whose file has
    * vanished falls through to a fresh download.
    */
   public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
      if(this.cache != null && uri != null && uri.length() > 0) {
         if(!overwrite && this.cache.hasFile(uri)) {
            String cachedPath = this.cache.getFilePath(uri);
            File cachedFile = new File(cachedPath);
            if(cachedFile.exists()) {
               // The file is known to exist here, so the entry can be marked READY without
               // contacting the downloader.
               this.cache.setStatus(uri, CacheStatus.READY);
               Intent intent = new Intent();
               intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
               intent.putExtra("com.sylalor.sahih16.extra.TO_PATH", cachedPath);
               intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", autoplay);
               this.sendBroadcast(intent);
               return true;
            }
         }

         if(ConnectivityChecker.isOnline()) {
            // The status, directory and stored path are all set before the downloader starts, so
            // TO_PATH and later getFilePath lookups name the same file.
            this.cache.setStatus(uri, CacheStatus.QUEUED);
            File cacheDir = new File(this.cache.getCacheDirPath());
            // mkdirs returns false when the directory already exists; the result is ignored
            // because only the directory's existence matters to the download.
            cacheDir.mkdirs();
            String path = this.cache.generatePath(uri);
            this.cache.setFilePath(uri, path);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.sylalor.sahih16.extra.TO_PATH", this.cache.getFilePath(uri));
            // Accept asks for any audio type, and text/html goes in the unacceptable list sent
            // alongside it to the downloader.
            downloadIntent.putExtra("com.sylalor.sahih16.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("com.sylalor.sahih16.extra.OVERWRITE", false);
            ArrayList<String> rejectedTypes = new ArrayList<String>();
            rejectedTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.sylalor.sahih16.extra.UNACCEPTABLE_MIME_TYPES", rejectedTypes);
            this.startService(downloadIntent);
            return true;
         }
      }

      return false;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind gets a fresh ServiceBinder around this same service instance, so all clients
      // share one cache.
      return new ServiceBinder(this);
   }

   /**
    * Each receiver is created and registered only while its field is null, so one instance never
    * registers the same receiver twice. The saving and loading pairs are reset along with their
    * receivers.
    */
   @Override
   public void onCreate() {
      // replace a missing or shared placeholder map with a fresh one
      if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
         this.cache = new AudioCacheMap();
      }

      this.cache.setListener(new CacheAttachListener(this));
      // Must run before startDownload or deleteItem, which both consult
      // ConnectivityChecker.isOnline.
      ConnectivityChecker.init(this);
      IntentFilter downloaderFilter;
      if(this.downloaderReceiver == null) {
         downloaderFilter = new IntentFilter("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADING");
         downloaderFilter.addAction("com.sylalor.sahih16.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.sylalor.sahih16.FileDownloader.broadcast.ERROR");
         // An intent matches a filter only if the filter lists every category the intent carries,
         // and the broadcasts this app sends add DEFAULT, so each filter lists it too.
         downloaderFilter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver(this);
         if(this.downloaderReceiver != null) {
            this.registerAppReceiver(this.downloaderReceiver, downloaderFilter);
         }
      }

      if(this.saverReceiver == null) {
         IntentFilter saverFilter = new IntentFilter("com.sylalor.sahih16.AudioCacheSaver.broadcast.SAVED");
         saverFilter.addAction("com.sylalor.sahih16.AudioCacheSaver.broadcast.CANCELLED");
         saverFilter.addAction("com.sylalor.sahih16.AudioCacheSaver.broadcast.ERROR");
         saverFilter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver(this);
         if(this.saverReceiver != null) {
            this.registerAppReceiver(this.saverReceiver, saverFilter);
            this.saving = false;
            this.savingFileName = "";
         }
      }

      if(this.loaderReceiver == null) {
         IntentFilter loaderFilter = new IntentFilter("com.sylalor.sahih16.AudioCacheLoader.broadcast.LOADED");
         loaderFilter.addAction("com.sylalor.sahih16.AudioCacheLoader.broadcast.CANCELLED");
         loaderFilter.addAction("com.sylalor.sahih16.AudioCacheLoader.broadcast.ERROR");
         loaderFilter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver(this);
         if(this.loaderReceiver != null) {
            this.registerAppReceiver(this.loaderReceiver, loaderFilter);
            this.loading = false;
            this.loadingFileName = "";
         }
      }

   }

   /**
    * The receivers are unregistered before the final save, so its reply is not seen by this
    * instance. Because savingFileName was just reset to "", saveCache cannot treat the last save
    * as a duplicate; it is skipped only when loadedFileName is empty or the cache is already null.
    */
   @Override
   public void onDestroy() {
      if(this.downloaderReceiver != null) {
         this.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.saving = false;
         this.savingFileName = "";
      }

      if(this.loaderReceiver != null) {
         this.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loading = false;
         this.loadingFileName = "";
      }

      this.saveCache(this.loadedFileName);
      if(this.cache != null) {
         // The listener is detached before the reference is dropped, so the map no longer points
         // back into this destroyed service.
         this.cache.setListener(null);
      }

      this.cache = null;
   }

   /**
    * Dispatches on the intent action. START only brings the service up, and unknown actions do
    * nothing. START_NOT_STICKY means the system will not recreate the service after killing it
    * unless new intents are pending.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if(!action.equals("com.sylalor.sahih16.AudioCache.action.START")) {
         if(action.equals("com.sylalor.sahih16.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
            if(saveFileName == null || saveFileName.length() == 0) {
               // A missing or empty FILENAME extra falls back to the same default name that
               // LOAD_CACHE uses.
               saveFileName = "com.sylalor.sahih16_cache.dat";
            }

            this.saveCache(saveFileName);
         } else if(action.equals("com.sylalor.sahih16.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
            if(loadFileName == null || loadFileName.length() == 0) {
               loadFileName = "com.sylalor.sahih16_cache.dat";
            }

            this.loadCache(loadFileName);
         } else if(action.equals("com.sylalor.sahih16.AudioCache.action.SET_ITEM")) {
            ;
         } else if(action.equals("com.sylalor.sahih16.AudioCache.action.DOWNLOAD")) {
            String downloadUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sylalor.sahih16.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
            this.startDownload(downloadUri, overwrite, autoplay);
         } else if(action.equals("com.sylalor.sahih16.AudioCache.action.DELETE")) {
            String deleteUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
            this.deleteItem(deleteUri);
         }
      }

      return START_NOT_STICKY;
   }

   /**
    * Starts AudioCacheLoader for the file. The new map arrives later through the loader receiver,
    * so the current map keeps serving requests until then. Like saveCache, it does not request a
    * name that is already loading. It also clears pendingFileName when that field names this file,
    * so the saver receiver will not load it a second time.
    */
   final void loadCache(String fileName) {
      if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
         this.loading = true;
         this.loadingFileName = fileName;
         this.startService(intent);
         if(fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
         }
      }

   }

   /**
    * With nothing loaded yet, the file is loaded directly. For example, with a.dat loaded,
    * loadOrQueue("b.dat") parks b.dat in pendingFileName and saves a.dat. The SAVED, CANCELLED or
    * ERROR reply for a.dat then loads b.dat. Asking for the file already loaded only clears any
    * queued switch.
    */
   public final void loadOrQueue(String fileName) {
      if(fileName != null && fileName.length() > 0) {
         if(this.loadedFileName != null && this.loadedFileName.length() != 0) {
            // save the current cache first; the saver receiver loads the pending file afterwards
            if(!fileName.equals(this.loadedFileName)) {
               this.pendingFileName = fileName;
               this.saveCache(this.loadedFileName);
            } else {
               this.pendingFileName = "";
            }
         } else {
            this.loadCache(fileName);
         }
      }

   }

   /**
    * Returning true makes the system call onRebind, not onBind, when a client binds again after
    * all clients had unbound.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      return true;
   }

   @Override
   public final CacheStatus getStatus(String uri) {
      return this.cache != null?this.cache.getStatus(uri):CacheStatus.NONE;
   }

   @Override
   public final String getFilePath(String uri) {
      return this.cache != null?this.cache.getFilePath(uri):"";
   }

   @Override
   public final String getCacheName(String uri) {
      return this.cache != null?this.cache.getCacheName(uri):"";
   }

   @Override
   public final String generatePath(String uri) {
      return this.cache != null?this.cache.generatePath(uri):"";
   }

   @Override
   public final boolean hasItem(String uri) {
      return this.cache != null?this.cache.hasItem(uri):false;
   }

   @Override
   public final boolean hasFile(String uri) {
      return this.cache != null?this.cache.hasFile(uri):false;
   }

   /**
    * Sends CANCEL to FileDownloader only while the item is DOWNLOADING. The downloader's CANCELLED
    * reply then sets the status through FileDownloaderReceiver.
    */
   public final void cancelDownload(String uri) {
      if(this.cache != null && uri != null && uri.length() > 0) {
         CacheStatus status = this.cache.getStatus(uri);
         if(status == CacheStatus.QUEUED) {
            ;
         } else if(status == CacheStatus.DOWNLOADING) {
            // The intent names both an action and the FileDownloader class, so it reaches that
            // service directly while the action tells it apart from a download request.
            Intent intent = new Intent("com.sylalor.sahih16.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
            this.startService(intent);
         }
      }

   }

   /**
    * The broadcast helpers below all build implicit intents with an AudioCache action plus the
    * DEFAULT category, so receivers whose filters list that category match them.
    */
   final void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   final void broadcastDownloading(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
      intent.putExtra("com.sylalor.sahih16.extra.TO_PATH", path);
      this.sendBroadcast(intent);
   }

   final void broadcastDownloaded(String uri, String path, boolean autoplay) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
      intent.putExtra("com.sylalor.sahih16.extra.TO_PATH", path);
      intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", autoplay);
      this.sendBroadcast(intent);
   }

   /**
    * Announces a removed item with the same FROM_URI and TO_PATH extras that the download
    * broadcasts use.
    */
   final void broadcastDeleted(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
      intent.putExtra("com.sylalor.sahih16.extra.TO_PATH", path);
      this.sendBroadcast(intent);
   }

   /**
    * Returns false only when a precondition fails: null cache, empty uri, offline, or no file
    * recorded. It returns true otherwise, even when the stored path is empty and nothing happens.
    * An existing file is passed to CheckFileTask, whose ExistingFileCallback receives the service,
    * uri and path for the follow-up.
    */
   public final boolean deleteItem(String uri) {
      boolean result = true;
      if(this.cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isOnline() && this.cache.hasFile(uri)) {
         String path = this.cache.getFilePath(uri);
         if(path != null && path.length() > 0) {
            File file = new File(path);
            if(file.exists()) {
               new CheckFileTask(new ExistingFileCallback(this, uri, path)).execute(new String[]{path});
            } else {
               // The file is already gone, so the entry's flag is cleared (DOWNLOADED sets it
               // true) and the entry is marked READY at once.
               this.cache.setItemFlag(uri, false);
               this.cache.setStatus(uri, CacheStatus.READY);
            }
         }
      } else {
         result = false;
      }

      return result;
   }

   /**
    * All three error helpers share one action, so listeners tell them apart by their extras. Here
    * FILE is "" and there is no ERROR_MESSAGE.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FILE", "");
      this.sendBroadcast(intent);
   }

   final void broadcastFileError(String file) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.FILE", file);
      this.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.sylalor.sahih16.extra.FILE", file);
      this.sendBroadcast(intent);
   }

   /**
    * Sends the enum constant's name, so a receiver can rebuild the status with
    * CacheStatus.valueOf.
    */
   final void broadcastStatusChange(String file, CacheStatus status) {
      Intent intent = new Intent();
      intent.setAction("com.sylalor.sahih16.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sylalor.sahih16.extra.STATUS", status.name());
      intent.putExtra("com.sylalor.sahih16.extra.FILE", file);
      this.sendBroadcast(intent);
   }

   /**
    * Maps downloader broadcasts onto entry statuses and re-sends them under AudioCache actions.
    * Replies for uris absent from the current map change nothing, for example after a different
    * cache file has been loaded.
    */
   public static class FileDownloaderReceiver extends BroadcastReceiver {
     final AudioCacheService service;

     public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
     }

     @Override
     public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
           String downloadingUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
           if(downloadingUri != null && downloadingUri.length() > 0 && this.service.cache.hasItem(downloadingUri)) {
              String downloadingPath = intent.getStringExtra("com.sylalor.sahih16.extra.TO_PATH");
              this.service.cache.setStatus(downloadingUri, CacheStatus.DOWNLOADING);
              this.service.broadcastDownloading(downloadingUri, downloadingPath);
           }
        }

        if("com.sylalor.sahih16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
           String downloadedUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
           if(downloadedUri != null && downloadedUri.length() > 0 && this.service.cache.hasItem(downloadedUri)) {
              String downloadedPath = intent.getStringExtra("com.sylalor.sahih16.extra.TO_PATH");
              // Sets the flag before the DOWNLOADED status, so anything reacting to the status
              // change already sees the entry as having its file.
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
           // A failed download moves the entry to ERROR before any error broadcast goes out.
           String failedUri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
           if(failedUri != null && failedUri.length() > 0 && this.service.cache.hasItem(failedUri)) {
              this.service.cache.setStatus(failedUri, CacheStatus.ERROR);
              String message = intent.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");
              if(message != null && message.length() > 0) {
                 this.service.broadcastFileError(message);
                 return;
              }

              this.service.broadcastError();
           }
        }

     }
   }

   /**
    * Ends a save whatever the outcome: SAVED, CANCELLED and ERROR all clear the saving state and
    * then start any queued load, so a switch queued by loadOrQueue goes ahead even if the save
    * failed. Replies whose name differs from savingFileName are dropped.
    */
   public static class AudioCacheSaverReceiver extends BroadcastReceiver {
      final AudioCacheService service;

      public AudioCacheSaverReceiver(AudioCacheService service) {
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
                  // loadCache clears pendingFileName only if it actually starts a load. The
                  // explicit reset after it also covers the case where that name is already
                  // loading and loadCache returns early.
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

   /**
    * On LOADED, swaps in the map parcelled by the loader and records its name, which later saves
    * write back to. CANCELLED and ERROR only clear the loading state, leaving the previous map and
    * loadedFileName in place.
    */
   public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
      final AudioCacheService service;

      public AudioCacheLoaderReceiver(AudioCacheService service) {
         this.service = service;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.sylalor.sahih16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loadedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
            if(loadedName != null && loadedName.equals(this.service.loadingFileName)) {
               this.service.loadedFileName = loadedName;
               // Replacing the reference means changes made to the old map while the load was
               // running are not carried into the new one.
               this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.sylalor.sahih16.extra.AUDIO_CACHE");
               if(loadedName.equals(this.service.pendingFileName)) {
                  this.service.pendingFileName = "";
               }

               // The parcelled map is a new object, so it needs its own listener. LoadCallback is
               // built from this receiver, not from the service.
               this.service.cache.setListener(new LoadCallback(this));
               this.service.broadcastLoaded(loadedName);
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
            // A load that failed leaves the old map in use; only the error broadcast and the reset
            // of the loading pair happen.
            String failedName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
            if(failedName != null && failedName.equals(this.service.loadingFileName)) {
               this.service.broadcastError();
               this.service.loading = false;
               this.service.loadingFileName = "";
            }
         }

      }
   }
}
