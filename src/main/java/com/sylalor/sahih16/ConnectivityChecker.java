package com.sylalor.sahih16;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks of the device's connectivity. They read the ConnectivityManager of the context
 * that AudioCacheService hands over when it is created; before that they report no connection.
 */
final class ConnectivityChecker {
    /**
     * Volatile, so a context set by init on one thread is seen by checks on other threads.
     */
    private static volatile Context context;

    private ConnectivityChecker() {
    }

    static void init(Context c) {
        // Keeps the application context, not the one given, so no activity is held past its life.
        context = c.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        Context c = context;
        ConnectivityManager manager = c != null ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when some network is connected, so a track can be fetched.
     */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connected mobile network gives false here but true in isOnline.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
