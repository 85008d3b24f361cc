package com.sylalor.sahih16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that reconciles the cache service's per-item cached flags and statuses with the
 * current playback and connectivity state.
 */
final class CacheRefreshTask extends AsyncTask {
    Audio63234 owner;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        // True when any cache entry was altered, so the list adapter must redraw.
        boolean changed;

        if (owner.playlist != null && owner.audioCacheService != null) {
            // Connectivity is read once before the loop, so every item is judged against the same
            // state.
            boolean wifiConnected = ConnectivityChecker.isWifiConnected();
            boolean online = ConnectivityChecker.isOnline();
            if (owner.audioService != null) {
                // Items here are compared with the current item only if the service is playing
                // this same playlist; otherwise an empty item is used and nothing matches.
                boolean itemPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem item = itemPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                changed = false;
                // The loop checks isCancelled() on each pass, so cancelling stops it between
                // items.
                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem item2 = owner.playlist.getItem(n);
                    if (item2 != null) {
                        String key = item2.getUri();
                        boolean equal = item2.isSameItem(item);
                        if (owner.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                            // A cached flag is cleared unless Wi-Fi is up and the cached file is
                            // on disk.
                            if (cacheItem.isFlagged() && !(wifiConnected && owner.isCached(key))) {
                                owner.audioCacheService.setItemFlag(key, false);
                                changed = true;
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // A queued item starts caching only when online, downloadable and not
                            // local.
                            if (online && status == CacheStatus.QUEUED) {
                                if (item2.isDownloadable() && !item2.getLocation().isLocal()) {
                                    owner.audioCacheService.startDownload(item2.getUri(), false, false);
                                }
                            } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!itemPlaying || !equal)) {
                                owner.audioCacheService.setStatus(key, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the key is not yet in the cache service, so the
                        // current item's status is always set from the player.
                        if (itemPlaying && equal) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(key, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    owner.audioCacheService.setStatus(key, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(key, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only the cached flags are reconciled; statuses are
                // left alone.
                int count = owner.playlist.size();
                changed = false;
                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem item3 = owner.playlist.getItem(n);
                    if (item3 != null) {
                        String name = item3.getUri();
                        if (owner.audioCacheService.hasItem(name)
                                && owner.audioCacheService.getItem(name).isFlagged()
                                && !(wifiConnected && owner.isCached(name))) {
                            owner.audioCacheService.setItemFlag(name, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            changed = false;
        }

        return changed ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;

        // The list redraws only for a task that was not cancelled and that changed something.
        if (!isCancelled() && changed) {
            BaseAdapter baseAdapter = (BaseAdapter)owner.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
