/*
 * Expands a playlist on a worker thread. The with methods set the metadata and the parallel track
 * arrays, and they must be called before build. build walks the arrays in order, calls fetch to
 * download each playlist file, and passes the text to parse to turn it into tracks. The volatile
 * state and connection are the only state shared with cancel, which may run on another thread. A
 * cancel made before build starts makes build return null at once.
 */
package com.sylalor.sahih16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fills a playlist from a screen's track arrays. An entry of type "playlist", or a remote .m3u,
 * .m3u8 or .pls file (what Playlist.isExpandable counts), is fetched over HTTP and replaced by the
 * tracks it lists. The state is checked between entries; cancel also breaks a running fetch.
 */
public class PlaylistExpander {

    private final String id;
    private final String name;
    private String description;
    private String artwork;
    private String category;
    private String language;
    /**
     * Empty by default, so build without withTracks gives an empty playlist. The other arrays may
     * be shorter than files; a missing position gives a null title or description and the type
     * that fromName(null) returns.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];

    /**
     * QUEUED until build starts; it is volatile because cancel writes it from another thread.
     */
    private volatile PlaylistStoreState state = PlaylistStoreState.QUEUED;
    /**
     * The connection fetch is using, or null when none is open. It is kept here so that cancel can
     * disconnect it.
     */
    private volatile HttpURLConnection connection;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withArtwork(String artwork) {
        this.artwork = artwork;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander withLanguage(String language) {
        this.language = language;
        return this;
    }

    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * The expanded playlist, or null when cancelled or when a playlist file could not be fetched.
     */
    public Playlist build() {
        if (state == PlaylistStoreState.CANCELLED) return null;
        state = PlaylistStoreState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            // Checked before each entry, so a cancel made between fetches stops the loop.
            if (isCancelled()) return null;
            String title = i < titles.length ? titles[i] : null;
            String text = i < descriptions.length ? descriptions[i] : null;
            TrackType type = TrackType.fromName(i < types.length ? types[i] : null);
            // The entry's type and address are checked separately. A remote file whose path ends
            // in .m3u, .m3u8 or .pls once any query string is removed is expanded even when its
            // type is not playlist.
            if (type == TrackType.PLAYLIST || Playlist.isPlaylistFile(files[i])) {
                try {
                    items.addAll(parse(files[i], fetch(files[i]), title, text));
                } catch (IOException e) {
                    // A cancel disconnects the connection, and that shows up here as an
                    // IOException. It is reported as a cancel (null) and the state is not set to
                    // FAILED.
                    if (isCancelled()) return null;
                    e.printStackTrace();
                    // One playlist file that fails throws away every item gathered so far.
                    state = PlaylistStoreState.FAILED;
                    return null;
                }
            } else {
                items.add(new AudioItem(files[i], title, null, null, null, text, type));
            }
        }
        // A cancel made after the last entry still gives null.
        if (isCancelled()) return null;
        state = PlaylistStoreState.FINISHED;
        return new Playlist(id, name, description, artwork, category, language, items);
    }

    private String fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Published before the blocking response call so that cancel can break it.
        connection = conn;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 fails the whole build.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Cleared before the disconnect, so a later cancel never touches a connection that has
            // finished.
            connection = null;
            conn.disconnect();
        }
    }

    /**
     * The tracks an .m3u (#EXTINF:seconds,title before each address) or .pls (FileN, TitleN,
     * LengthN) file lists. Relative addresses are taken from the playlist's address; a length of
     * -1 marks a live stream. Without a title of its own a track keeps the entry's title.
     */
    private List<AudioItem> parse(String address, String body, String title, String text) throws IOException {
        List<AudioItem> found = new ArrayList<AudioItem>();
        Map<String, String> pls = new HashMap<String, String>();
        String extTitle = null;
        boolean live = false;
        // The body decides the format, not the extension. Text that starts with "[playlist]" in
        // any case, after leading whitespace, is read as .pls; anything else is read as .m3u.
        boolean isPls = body.trim().toLowerCase(Locale.US).startsWith("[playlist]");
        for (String line : body.split("\r?\n|\r")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (isPls) {
                // Keys are lowercased so that "File1" and "file1" match; a repeated key overwrites
                // the earlier one.
                if (eq > 0) pls.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // "#EXTINF:-1,Radio" gives live true and the title "Radio"; "#EXTINF:215,Song"
                // gives live false. A line with no comma gives a null title.
                live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // Resolved against the playlist's address: the line "b.mp3" in ".../lists/a.m3u"
                // becomes ".../lists/b.mp3", and an absolute address is kept as it is. A malformed
                // line throws MalformedURLException, which fails the build.
                found.add(new AudioItem(new URL(new URL(address), line).toString(),
                        extTitle != null && extTitle.length() > 0 ? extTitle : title, null, null, null, text,
                        live ? TrackType.STREAM : TrackType.AUDIO));
                // Reset so that an #EXTINF line applies only to the address that follows it.
                extTitle = null;
                live = false;
            }
        }
        // Read from file1 upward, stopping at the first missing number, so with file1 and file3
        // only file1 is kept.
        for (int n = 1; pls.containsKey("file" + n); n++) {
            String own = pls.get("title" + n);
            String length = pls.get("length" + n);
            found.add(new AudioItem(new URL(new URL(address), pls.get("file" + n)).toString(),
                    own != null && own.length() > 0 ? own : title, null, null, null, text,
                    length != null && length.startsWith("-") ? TrackType.STREAM : TrackType.AUDIO));
        }
        return found;
    }

    public void cancel() {
        state = PlaylistStoreState.CANCELLED;
        HttpURLConnection conn = connection;
        // Disconnecting from this thread makes the blocking call in fetch throw, so build returns
        // null without waiting for the timeouts.
        if (conn != null) conn.disconnect();
    }

    public boolean isCancelled() {
        return state == PlaylistStoreState.CANCELLED;
    }

    public boolean isQueued() {
        return state == PlaylistStoreState.QUEUED;
    }

    public boolean isRunning() {
        return state == PlaylistStoreState.RUNNING;
    }
}
