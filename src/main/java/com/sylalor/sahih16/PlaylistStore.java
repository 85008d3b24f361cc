package com.sylalor.sahih16;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one playlist as a JSON file in the app's private files. The state is checked
 * between items, so a cancel from another thread stops a load or save part way.
 */
public class PlaylistStore {

    /**
     * Written by other threads to cancel; volatile so the item loops see it.
     */
    volatile PlaylistStoreState state = PlaylistStoreState.QUEUED;

    /** When the file was saved (milliseconds since the epoch); set by load and by save. */
    long timestamp;

    private Playlist playlist;
    private JSONObject loaded;
    private List<AudioItem> loadedItems;

    /** A store to load into. */
    public PlaylistStore() {
    }

    /** A store that saves this playlist. */
    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Loads the file. FileNotFoundException when it is missing, IOException when it can't be
     * read or is not a saved playlist. A cancel leaves no items.
     */
    public void load(Context context, String filename) throws IOException {
        // A store cancelled before it starts loads nothing and throws nothing.
        if (!begin()) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A file without items or timestamp is rejected as not a saved playlist.
            JSONArray items = json.getJSONArray("items");
            List<AudioItem> list = new ArrayList<AudioItem>();
            for (int i = 0; i < items.length(); i++) {
                // Returns without finish, so loaded stays null and getPlaylist gives null.
                if (isCancelled()) return;
                JSONObject item = items.getJSONObject(i);
                // put drops null values on save, so a null title, album or other text reads back
                // as an empty string; only uri may come back null.
                list.add(new AudioItem(item.optString("uri", null), item.optString("title"), item.optString("album"),
                        item.optString("artist"), item.optString("year"), item.optString("description"),
                        TrackType.fromName(item.optString("type"))));
            }
            // Read after the items, so a cancel part way leaves timestamp unchanged.
            timestamp = json.getLong("timestamp");
            // loaded and loadedItems are set together, only after a complete read.
            loaded = json;
            loadedItems = list;
            // Keeps a CANCELLED set after the last item was read.
            finish();
        } catch (JSONException e) {
            state = PlaylistStoreState.FAILED;
            throw new IOException("not a saved playlist: " + filename, e);
        } catch (IOException e) {
            state = PlaylistStoreState.FAILED;
            throw e;
        }
    }

    /**
     * Writes the playlist with the current time. A cancel before the file is written throws
     * InterruptedIOException and leaves the old file.
     */
    public void save(Context context, String filename) throws IOException {
        // Unlike load, a save cancelled before it starts throws, so the caller knows nothing was
        // written.
        if (!begin()) throw new InterruptedIOException("cancelled");
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                if (isCancelled()) throw new InterruptedIOException("cancelled");
                AudioItem item = playlist.getItem(i);
                items.put(new JSONObject()
                        .put("uri", item.getUri())
                        .put("title", item.getTitle())
                        .put("album", item.getAlbum())
                        .put("artist", item.getArtist())
                        .put("year", item.getYear())
                        .put("description", item.getDescription())
                        .put("type", item.getTrackType().name()));
            }
            // The same time goes into the file and into timestamp.
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("id", playlist.getId())
                    .put("name", playlist.getName())
                    .put("description", playlist.getDescription())
                    .put("artwork", playlist.getArtwork())
                    .put("category", playlist.getCategory())
                    .put("language", playlist.getLanguage())
                    .put("source", playlist.getSource().name())
                    .put("owner", playlist.getOwnerClass())
                    .put("playMode", playlist.getPlayMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("timestamp", now)
                    .put("items", items);
            // No cancel check after this point: once writing starts, the save runs to the end.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            timestamp = now;
            finish();
        } catch (JSONException e) {
            state = PlaylistStoreState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            // The InterruptedIOException from a cancel keeps CANCELLED rather than FAILED.
            if (!isCancelled()) state = PlaylistStoreState.FAILED;
            throw e;
        }
    }

    /**
     * The loaded playlist with its items, current index and modes, or null when nothing was
     * loaded.
     */
    public Playlist getPlaylist(Context context) {
        if (loaded == null) return null;
        Playlist result = new Playlist(loaded.optString("id", null), loaded.optString("name"),
                loaded.optString("description"), loaded.optString("artwork"), loaded.optString("category"),
                loaded.optString("language"), loadedItems);
        // One unknown name also skips the settings after it: an unknown source leaves play and
        // repeat modes at their defaults.
        try {
            result.setSource(PlaylistSource.valueOf(loaded.optString("source", PlaylistSource.AUTOMATIC.name())));
            result.setPlayMode(PlayMode.valueOf(loaded.optString("playMode", PlayMode.SEQUENTIAL.name())));
            result.setRepeatMode(RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name())));
        } catch (IllegalArgumentException e) {
            // a mode this version doesn't know keeps the default
        }
        result.setOwnerClass(loaded.optString("owner", null));
        // -1 when the file holds no index.
        result.setCurrentIndex(loaded.optInt("currentIndex", -1));
        return result;
    }

    /**
     * False when cancelled; otherwise the store becomes RUNNING again, even after a FINISHED or
     * FAILED run.
     */
    private synchronized boolean begin() {
        if (state == PlaylistStoreState.CANCELLED) return false;
        state = PlaylistStoreState.RUNNING;
        return true;
    }

    private synchronized void finish() {
        // Only RUNNING becomes FINISHED, so a CANCELLED set meanwhile is kept.
        if (state == PlaylistStoreState.RUNNING) state = PlaylistStoreState.FINISHED;
    }

    public boolean isQueued() {
        return state == PlaylistStoreState.QUEUED;
    }

    public boolean isRunning() {
        return state == PlaylistStoreState.RUNNING;
    }

    public boolean isCancelled() {
        return state == PlaylistStoreState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == PlaylistStoreState.FAILED;
    }
}
