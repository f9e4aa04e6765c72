/*
 * Reports whether the device has a connected active network, and passes each connectivity
 * broadcast on to one static delegate. onReceive does not read the Intent; it works the state out
 * again through isConnectionPresented, so the delegate gets the current answer. Nothing is sent
 * while no delegate is set. isReachableUrl separately tests one host and port with a plain TCP
 * connect.
 */
package com.cybenor.deluxe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static ConnectivityDelegate sharedDelegate;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = ConnectivityReceiver.isConnectionPresented();
        if (sharedDelegate != null) {
            sharedDelegate.onConnectionStatusChanged(connected);
        }
    }

    public static boolean isConnectionPresented() {
        ConnectivityManager cm =
                (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Blocks for up to 2000 ms on the connect. The socket is closed by try-with-resources, and any
     * failure, from the name lookup to a timeout, is logged and returns false.
     */
    public static boolean isReachableUrl(String host, int port) {
        boolean reachable = false;
        try {
            SocketAddress sockaddr = new InetSocketAddress(host, port);
            try (Socket sock = new Socket()) {
                sock.connect(sockaddr, 2000);
            }
            reachable = true;
        } catch (UnknownHostException ex) {
            Log.e("UNKNOWN HOST", ex.getMessage());
        } catch (Exception ex) {
            Log.e("NETWORK ERROR", ex.getMessage());
        }

        return reachable;
    }
}
