package com.sylalor.sahih16;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status off the main thread from the status page its server offers at
 * /7.html, and hands it to the listener unless cancelled.
 */
public final class AudioFetchTask extends AsyncTask<String, Void, StreamInfo>
                                  implements MetadataSource {
    
    private StreamInfoListener listener;
    
    public AudioFetchTask(StreamInfoListener listener) {
        this.listener = listener;
    }
    
    /** Any failure yields StreamInfo.empty() instead of null. */
    @Override
    protected StreamInfo doInBackground(String... uri) {
        HttpURLConnection connection = null;
        try {
            // Only the first URI is used.
            URL stream = new URL(uri[0]);
            // Same protocol, host and port as the stream, with only the path replaced. A port of
            // -1 means the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // 15 s for connecting and 15 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server answers with its status page only to a browser; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any other status code falls through to the empty result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The page is one short line; reading stops at 16 KB in case a stream is sent.
                while (out.size() < 16384 && !isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // Html.fromHtml strips the tags and decodes entities before the text is parsed.
                return StreamInfo.parse(Html.fromHtml(out.toString("UTF-8")).toString());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamInfo.empty();
    }
    
    @Override
    protected void onCancelled() {
        // Dropping the listener keeps a cancelled task from reaching it.
        listener = null;
    }
    
    @Override
    protected void onPostExecute(StreamInfo info) {
        // A listener is reached only if the task was not cancelled.
        if (!isCancelled() && listener != null) {
            listener.onInfoReceived(info);
        }
    }
    
}
