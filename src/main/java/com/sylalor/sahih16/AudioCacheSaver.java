/*
 * Turns the cache map from the intent into UTF-8 JSON bytes and writes them to FILENAME plus
 * ".part". That file is renamed over FILENAME only if the service was not shut down meanwhile. The
 * stopped flag is the one piece of state shared between onDestroy on the main thread and the
 * worker running onHandleIntent. The broadcast's action ends in the result and carries the file
 * name.
 */
package com.sylalor.sahih16;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's private files and broadcasts SAVED,
 * or ERROR. A save that the service's shutdown interrupts keeps the old file and reports
 * CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sylalor.sahih16.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.sylalor.sahih16.extra.AUDIO_CACHE");
        String result = "SAVED";
        String message = null;
        File part = new File(getFilesDir(), fileName + ".part");
        try {
            if (map == null) {
                throw new IOException("no cache to save");
            }
            byte[] data = map.toJson().toString().getBytes("UTF-8");
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Checked only once the bytes are written, so a shutdown mid-write still lets the part
            // file be written, and it is then deleted below.
            if (stopped) {
                result = "CANCELLED";
            } else if (!part.renameTo(new File(getFilesDir(), fileName))) {
                throw new IOException("cannot write " + fileName);
            }
        } catch (IOException e) {
            result = "ERROR";
            message = e.toString();
        } catch (JSONException e) {
            result = "ERROR";
            message = e.toString();
        }
        // After a successful rename the part file is gone, so this only removes what a cancelled
        // or failed save left behind.
        part.delete();
        Intent broadcast = new Intent("com.sylalor.sahih16.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sylalor.sahih16.extra.FILENAME", fileName);
        if (message != null) {
            broadcast.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(broadcast);
    }
}
