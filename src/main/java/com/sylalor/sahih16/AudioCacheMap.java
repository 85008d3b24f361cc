/*
 * Keeps a cache item for each audio URI (status, file path, flag and an int value) together with
 * the folder holding the cached files, and can be turned into and back from JSON or a Parcel.
 * Setters create an item for an unknown URI, while getters hand back a CacheItem.empty() for one
 * without adding it. A listener, if set, hears of each status change.
 */
package com.sylalor.sahih16;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items by URI and the folder their files go to. A setter on an unknown URI adds the
 * item. Methods are synchronized because the cache refresh tasks read it off the main thread.
 */
public class AudioCacheMap implements PendingTask, Parcelable {
    /**
     * Shared instance; a setter called on it adds items that every user of EMPTY sees.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the full URI string.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private String cacheDir;
    /**
     * Not written to JSON or to a Parcel, so a map rebuilt by fromJson or CREATOR has no listener.
     */
    private CacheListener listener;

    AudioCacheMap() {
        // The app's folder on external storage, the one Context.getExternalCacheDir() names.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.sylalor.sahih16/cache/audio").getPath());
    }

    AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Not synchronized itself: callers hold the lock, or, in fromJson and CREATOR, the map is not
     * yet shared.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets an empty item that is not added, so getStatus and getFilePath never
        // return data for a URI no setter has touched.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemInt(String uri, int value) {
        item(uri).value = value;
    }

    @Override
    public synchronized void setItemStatusAt(String uri, int value, CacheStatus status) {
        item(uri).value = value;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheStatus status) {
        CacheItem item = item(uri);
        // The listener is called only when the status actually changes, and while this map's lock
        // is held.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        // A null path is stored as "" so hasFile can test the length without a null check.
        item(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setItemFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    @Override
    public synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The file name for a URI: a hash of the whole URI, so two tracks never share a file, and
     * the last path segment made safe for a file name.
     */
    @Override
    public String getCacheName(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Of a 70-character segment only its last 64 characters are kept.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // Needs no lock since it reads no field; for a URI ending in "track 01.mp3" the result is
        // the URI's hash in hex, then "_track_01.mp3", and a null URI gives "0_".
        return Integer.toHexString(uri != null ? uri.hashCode() : 0) + "_" + name;
    }

    @Override
    public synchronized String generatePath(String uri) {
        return new File(cacheDir, getCacheName(uri)).getPath();
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        // A file counts only for a known URI with its flag set and a non-empty path.
        return item != null && item.flag && item.path.length() > 0;
    }

    /**
     * Items are written in HashMap order, each with all five keys that fromJson requires.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                    .put("path", item.path).put("flag", item.flag).put("value", item.value));
        }
        return new JSONObject().put("dir", cacheDir).put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Every key read here is required: a missing one makes getString, getJSONArray, getBoolean
        // or getInt throw JSONException.
        AudioCacheMap map = new AudioCacheMap(json.getString("dir"));
        JSONArray array = json.getJSONArray("items");
        for (int n = 0; n < array.length(); n++) {
            JSONObject object = array.getJSONObject(n);
            CacheItem item = map.item(object.getString("uri"));
            // The status must be a CacheStatus constant name, or valueOf throws
            // IllegalArgumentException.
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.path = object.getString("path");
            item.flag = object.getBoolean("flag");
            item.value = object.getInt("value");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Written as the folder, the item count, then for each item its URI, status, path, flag as
        // 0 or 1, and value; createFromParcel must read them back in this same order.
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.flag ? 1 : 0);
            dest.writeInt(item.value);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap(source.readString());
            // Counts down from the written item count, reading one item per pass.
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.item(source.readString());
                item.status = CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.flag = source.readInt() != 0;
                item.value = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
