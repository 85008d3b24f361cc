/*
 * Reconciles each playlist item's AudioCacheService entry with connectivity and player state on a
 * background thread, then redraws the list if anything changed. doInBackground returns true
 * whenever it altered a flag or status. With AudioService bound, QUEUED items download when
 * online, stray PLAYING or STREAMING marks become STOPPED, and the current item gets PLAYING,
 * STREAMING or PAUSED. Without it, only flags are cleared.
 */
package com.sylalor.sahih16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute, because doInBackground dereferences it without a check.
     */
    Audio63233 activity;
    
    @Override
    protected Boolean doInBackground(Void... params) {
        AudioItem currentItem;
        CacheItem cacheItem;
        boolean wifiConnected, refresh, isServicePlaylist;
        // Stays false unless some cache entry is changed, so an untouched cache causes no adapter
        // refresh.
        refresh = false;
        
        if (activity.playlist != null
                && activity.audioCacheService != null) {
            int size;
            wifiConnected = ConnectivityChecker.isWifiConnected();
            boolean online =
                    ConnectivityChecker.isOnline();
            if (activity.audioService != null) {
                // isServicePlaylist gates the player-state updates below, which touch only the
                // item that isSameItem matches to the service's current item.
                isServicePlaylist =
                    activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                int index = 0;
                currentItem = isServicePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                for (size = activity.playlist.size(); index < size; index++) {
                    // Cancellation is checked once per item, so a cancelled run stops mid-playlist
                    // and keeps the changes already made.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem != null) {
                        String uri = playlistItem.getUri();
                        boolean isCurrentItem = (playlistItem.isSameItem(currentItem));
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // A flag survives only while Wi-Fi is connected and the activity
                            // reports the track cached. For example, a flagged item with Wi-Fi
                            // down is unflagged and refresh becomes true.
                            if (cacheItem.isFlagged()
                                    && !(wifiConnected && activity.isTrackCached(uri))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                refresh = true;
                            }
                            CacheStatus cacheStatus = cacheItem.getStatus();
                            // Only downloadable, non-local items held as QUEUED start a download,
                            // and only while online; offline they stay QUEUED.
                            if (online && cacheStatus == CacheStatus.QUEUED) {
                                if (playlistItem.isDownloadable()
                                        && !playlistItem.getLocation().isLocal()) {
                                    activity.audioCacheService.startDownload(playlistItem.getUri(), false, false);
                                }
                            }
                            else if (cacheStatus == CacheStatus.PLAYING
                                    || cacheStatus == CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current item is reset to STOPPED.
                                if (!isServicePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                        }
                        // The current item's status is written whether or not hasItem found it. A
                        // player that is neither playing nor paused leaves the status unchanged.
                        if (isServicePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheStatus.STREAMING);
                                    refresh = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheStatus.PLAYING);
                                    refresh = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheStatus.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no AudioService bound, no player state is known, so this pass only clears
                // stale flags.
                int index = 0;
                for (size = activity.playlist.size(); index < size; index++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem == null) {
                        continue;
                    }
                    String uri = playlistItem.getUri();
                    if (activity.audioCacheService.hasItem(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.isFlagged()
                                && !(wifiConnected && activity.isTrackCached(uri))) {
                            activity.audioCacheService.setItemFlag(uri, false);
                            refresh = true;
                        }
                    }
                }
            }
        }
        return new Boolean(refresh);
    }
    
    @Override
    protected void onCancelled(){
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // The list is redrawn only after an uncancelled run that changed something, and this runs
        // on the UI thread, where adapters may be touched.
        if (!isCancelled() && result) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
