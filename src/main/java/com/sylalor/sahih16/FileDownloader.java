/*
 * Each download intent is first checked for a source, a destination and a pending cancel. It is
 * then connected with fixed timeouts and an optional Accept header, screened by HTTP status and
 * MIME type, and copied in 8 KB blocks into the part file. The cancelled set of URIs is the only
 * state shared between the main thread and the worker, hence its synchronized wrapper. Any
 * IOException in the try block ends as CANCELLED or ERROR, and every broadcast returns the URI,
 * path and autoplay flag it was given.
 */
package com.sylalor.sahih16;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the IntentService worker thread and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. CANCEL is acted on in
 * onStartCommand, because that runs on the main thread while the worker is busy: it marks the URI,
 * and the worker stops before its next block. The file is written under a temporary name and
 * renamed when complete, so a cancelled or failed download leaves no partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.sylalor.sahih16.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.sylalor.sahih16.FileDownloader.broadcast.";

    /**
     * A mark stands until the CANCEL intent itself is handled, so every download of that URI
     * queued before it is dropped, while ones queued after it run.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        // CANCEL is queued too, so the worker drops the mark once the download it aimed at is over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.sylalor.sahih16.extra.FROM_URI");
        // Intents run in order, so every download queued before this CANCEL has finished and the
        // mark can go.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        String path = intent.getStringExtra("com.sylalor.sahih16.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcast("ERROR", uri, path, autoplay, "no source or destination");
            return;
        }
        // A download queued behind a CANCEL for its URI is reported without ever connecting.
        if (cancelled.contains(uri)) {
            broadcast("CANCELLED", uri, path, autoplay, null);
            return;
        }
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.sylalor.sahih16.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // A 404, for instance, becomes "HTTP 404" and an ERROR broadcast; connections that
                // are not HTTP skip this check.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.sylalor.sahih16.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // "text/html; charset=utf-8" is matched on its "text/html" part.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    throw new IOException("unacceptable content type " + mime);
                }
            }
            // Sent only once status and type have passed, so a refused response goes straight to
            // ERROR.
            broadcast("DOWNLOADING", uri, path, autoplay, null);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel is seen between reads of up to 8192 bytes; a read that blocks ends only
                // with data or at the 30 s read timeout.
                while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop also ends at end of stream, so this tells a cancel apart from a complete
            // copy.
            if (cancelled.contains(uri)) {
                throw new IOException("cancelled");
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + path);
            }
            broadcast("DOWNLOADED", uri, path, autoplay, null);
        } catch (IOException e) {
            part.delete();
            // Any failure while a mark is present counts as CANCELLED, such as a timeout after a
            // CANCEL arrived.
            if (cancelled.contains(uri)) {
                broadcast("CANCELLED", uri, path, autoplay, null);
            } else {
                // Exceptions without a message fall back to toString, which gives at least the
                // class name.
                broadcast("ERROR", uri, path, autoplay, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /**
     * The action is BROADCAST plus the result, e.g. "...broadcast.DOWNLOADED"; the message extra
     * is added only for errors.
     */
    private void broadcast(String what, String uri, String path, boolean autoplay, String message) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", uri);
        intent.putExtra("com.sylalor.sahih16.extra.TO_PATH", path);
        intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", autoplay);
        if (message != null) {
            intent.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
