/*
 * Loads the audio cache map that is kept as JSON in the app's private files and hands it to
 * listeners by broadcast.
 */
package com.sylalor.sahih16;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in FILENAME of the app's private files and broadcasts LOADED with the
 * map in AUDIO_CACHE, or ERROR. A file that does not exist yet loads as an empty cache. A load
 * that the service's shutdown interrupts reports CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker thread once a load ends; volatile
     * for that access.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILENAME extra is echoed in every outcome so a receiver can match the reply to its
        // request.
        broadcast.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
        AudioCacheMap map;
        try {
            FileInputStream in = openFileInput(fileName);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                // Reads the whole file in 8192-byte chunks into memory before parsing, since the
                // JSON is parsed from one string.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The bytes are decoded as UTF-8; a missing or wrongly typed key makes fromJson throw
            // JSONException, caught below as an error.
            map = AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gives a new empty map with the default folder, not an error.
            map = new AudioCacheMap();
        } catch (IOException e) {
            map = null;
            broadcast.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE", e.toString());
        } catch (JSONException e) {
            map = null;
            broadcast.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE", e.toString());
        }
        // Stopped wins over both error and success: a map read before shutdown is not sent.
        if (stopped) {
            broadcast.setAction("com.sylalor.sahih16.AudioCacheLoader.broadcast.CANCELLED");
        } else if (map == null) {
            broadcast.setAction("com.sylalor.sahih16.AudioCacheLoader.broadcast.ERROR");
        } else {
            broadcast.setAction("com.sylalor.sahih16.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.sylalor.sahih16.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
