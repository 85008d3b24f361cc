/*
 * Reads a remote file's tags and delivers them once to a callback. The caller runs execute with
 * the URL as the first argument, and any further arguments are ignored. doInBackground reads the
 * tags through MediaMetadataRetriever on a worker thread. AsyncTask then hands the result to
 * onPostExecute on the main thread. A cancel makes AsyncTask call onCancelled instead, which drops
 * the callback, so a cancelled task never reports.
 */
package com.sylalor.sahih16;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL off the main thread and hands them to the
 * callback unless cancelled.
 */
public final class StreamFetchTask extends AsyncTask<String, Void, AudioMetadata>
                                   implements MetadataSource {
    
    /**
     * Not final, because onCancelled sets it to null.
     */
    private MetadataCallback callback;
    
    public StreamFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }
    
    /** Any failure yields AudioMetadata.empty() instead of null. */
    @Override
    protected AudioMetadata doInBackground(String... uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the overload meant for network sources. A bad or
            // unreachable URL throws a RuntimeException here, which the catch below absorbs.
            retriever.setDataSource(uri[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Artist falls back to the album artist, as for asset files.
            return new AudioMetadataBuilder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            try {
                // This runs before the return in the try, so the retriever is released on both the
                // success path and the failure path.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the try block threw.
        return AudioMetadata.empty();
    }
    
    @Override
    protected void onCancelled() {
        // Clearing the callback releases its reference and blocks any later delivery.
        callback = null;
    }
    
    @Override
    protected void onPostExecute(AudioMetadata meta) {
        // Both checks are kept, so a task cancelled after doInBackground finished still stays
        // silent.
        if (!isCancelled() && callback != null) {
            callback.onResult(meta);
        }
    }
    
}
