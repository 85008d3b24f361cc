package com.sylalor.sahih16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs cache-service entries with playback state for the screen's playlist off the main thread;
 * true means the list must be redrawn.
 */
final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    Audio63233 activity;
    
    @Override
    protected Boolean doInBackground(Void... v) {
        AudioItem item;
        CacheItem cachedFile;
        boolean wifi, refresh, playingThis;
        refresh = false;
        
        if (activity.playlist != null
                && activity.audioCacheService != null) {
            int size;
            // Connectivity is read once per run, so all items are judged under the same
            // conditions.
            wifi = ConnectivityChecker.isWifiConnected();
            boolean streaming =
                    ConnectivityChecker.isOnline();
            if (activity.audioService != null) {
                // Identity of the playing item counts only when the service plays this same
                // playlist; otherwise AudioItem.empty() matches nothing.
                playingThis =
                    activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                int count = 0;
                item = playingThis ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                for (size = activity.playlist.size(); count < size; count++) {
                    // Cancellation is checked per item, so a cancelled run stops midway with
                    // partial updates kept.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem playlistItem = activity.playlist.getItem(count);
                    if (playlistItem != null) {
                        String url = playlistItem.getUri();
                        boolean playThis = (playlistItem.isSameItem(item));
                        if (activity.audioCacheService.hasItem(url)) {
                            cachedFile = activity.audioCacheService.getItem(url);
                            // A flag survives only while on wifi with the cached file present.
                            if (cachedFile.isFlagged()
                                    && !(wifi && activity.isTrackCached(url))) {
                                activity.audioCacheService.setItemFlag(url, false);
                                refresh = true;
                            }
                            CacheStatus cacheStatus = cachedFile.getStatus();
                            // Queued downloads start only when downloading is allowed, for
                            // cacheable non-local items.
                            if (streaming && cacheStatus == CacheStatus.QUEUED) {
                                if (playlistItem.isDownloadable()
                                        && !playlistItem.getLocation().isLocal()) {
                                    activity.audioCacheService.startDownload(playlistItem.getUri(), false, false);
                                }
                            }
                            else if (cacheStatus == CacheStatus.PLAYING
                                    || cacheStatus == CacheStatus.STREAMING) {
                                // Any item shown as playing or streaming that is not the current
                                // item is reset to stopped.
                                if (!playingThis || !playThis) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                        }
                        // The current item gets its status from live player state, overriding the
                        // reset above.
                        if (playingThis && playThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheStatus.STREAMING);
                                    refresh = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheStatus.PLAYING);
                                    refresh = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url,
                                        CacheStatus.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without an audio service only stale flags are cleared; statuses are left
                // untouched.
                int count = 0;
                for (size = activity.playlist.size(); count < size; count++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem playlistItem = activity.playlist.getItem(count);
                    if (playlistItem == null) {
                        continue;
                    }
                    String url = playlistItem.getUri();
                    if (activity.audioCacheService.hasItem(url)) {
                        cachedFile = activity.audioCacheService.getItem(url);
                        if (cachedFile.isFlagged()
                                && !(wifi && activity.isTrackCached(url))) {
                            activity.audioCacheService.setItemFlag(url, false);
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
        // Redraws only on change, and never after cancellation.
        if (!isCancelled() && result) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
