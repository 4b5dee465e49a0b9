/*
 * Static helper that reports whether the device currently has a connected active network.
 */
package com.landaza.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the device has a connected active network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A device with no active network yields null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
