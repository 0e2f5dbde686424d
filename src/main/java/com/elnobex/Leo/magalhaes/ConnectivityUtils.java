/*
 * Answers whether the device has a connected active network, using a context stored once through
 * setContext.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void setContext(Context applicationContext) {
        // Must run before isConnected, which reads this context.
        context = applicationContext;
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // No manager or no active network counts as not connected.
        return (network != null) && network.isConnected();
    }
}
