/*
 * Reads tags from an audio file descriptor on a background thread with MediaMetadataRetriever and
 * hands the result to a MetadataCallback on the UI thread. Only the first descriptor passed to
 * execute is read. A null descriptor or a read failure yields AudioMetadata.empty() instead of an
 * exception. Cancelling drops the callback, so no result is delivered.
 */
package com.sylalor.sahih16;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor,
                                                           Void,
                                                           AudioMetadata>
                                implements MetadataSource {
    
    private MetadataCallback callback;
    
    public MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }
    
    private static AudioMetadata extractMetadata(AssetFileDescriptor... afd) {
        
        if (afd[0] != null) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            
            try {
                retriever.setDataSource(afd[0].getFileDescriptor(),
                                        afd[0].getStartOffset(),
                                        afd[0].getLength());
                // Artist falls back to the album-artist tag when the artist tag is null.
                return new AudioMetadataBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            }
            catch (IllegalArgumentException e) {
                // Read errors are only logged, and control falls through to the empty result at
                // the end.
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // This release runs on every path, including after the successful return, so
                    // the retriever's resources are freed.
                    retriever.release();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return AudioMetadata.empty();
    }
    
    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... afd) {
        return extractMetadata(afd);
    }
    
    @Override
    protected void onCancelled(){
        // Clearing the callback here, together with the isCancelled check in onPostExecute, keeps
        // a cancelled task from reporting a result.
        callback = null;
    }
    
    @Override
    protected void onPostExecute(AudioMetadata meta) {
        if (!isCancelled() && callback != null) {
            callback.onResult(meta);
        }
    }
    
}
