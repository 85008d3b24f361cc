/*
 * Background task that brings the owner's playlist and the audio cache service into line, and
 * reports whether any cache entry changed. doInBackground walks every playlist item. It clears
 * cache flags unless Wi-Fi is up and the file is cached, and starts downloads for queued items
 * when online. When the audio service is bound, it also resets stale playing or streaming statuses
 * and stamps the current item with the player's state. onPostExecute redraws the owner's list only
 * if something changed and the task was not cancelled.
 */
package com.sylalor.sahih16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground and onPostExecute dereference it without a
     * null check.
     */
    Audio63234 owner;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;

        // With no playlist or no cache service there is nothing to reconcile, and the task returns
        // false.
        if (owner.playlist != null && owner.audioCacheService != null) {
            // Connectivity is sampled once before the loop, so every item in one pass is judged
            // against the same Wi-Fi and online state.
            boolean wifiConnected = ConnectivityChecker.isWifiConnected();
            boolean online = ConnectivityChecker.isOnline();
            if (owner.audioService != null) {
                boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the screen's playlist differs from the service's, AudioItem.empty() is used
                // as the current item. The isServicePlaylist checks below keep the current-item
                // branches from running in that case anyway.
                AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancelled task stops between
                // items; changes already made stay in the cache service.
                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem playlistItem = owner.playlist.getItem(n);
                    if (playlistItem != null) {
                        String uri = playlistItem.getUri();
                        boolean isCurrentItem = playlistItem.isSameItem(currentItem);
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A cached flag is cleared unless Wi-Fi is up and the cached file is
                            // on disk.
                            if (cacheItem.isFlagged() && !(wifiConnected && owner.isCached(uri))) {
                                owner.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // Example: while online, a QUEUED, downloadable, non-local item starts
                            // a download. While offline, a QUEUED item falls to the else-if, which
                            // does nothing because QUEUED is neither PLAYING nor STREAMING.
                            if (online && status == CacheStatus.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.getLocation().isLocal()) {
                                    owner.audioCacheService.startDownload(playlistItem.getUri(), false, false);
                                }
                            } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the uri is not yet in the cache service, so the
                        // current item's status is always set from the player.
                        if (isServicePlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service, only the cache flags are reconciled and statuses
                // are left untouched.
                int count = owner.playlist.size();
                changed = false;
                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem playlistItem = owner.playlist.getItem(n);
                    if (playlistItem != null) {
                        String uri = playlistItem.getUri();
                        if (owner.audioCacheService.hasItem(uri)
                                && owner.audioCacheService.getItem(uri).isFlagged()
                                && !(wifiConnected && owner.isCached(uri))) {
                            owner.audioCacheService.setItemFlag(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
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

        // A cancelled task skips the redraw even if it changed entries, so the list stays as it
        // was until a later run.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
