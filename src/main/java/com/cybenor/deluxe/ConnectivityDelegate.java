/*
 * Callback that receives the connected state after each connectivity change.
 */
package com.cybenor.deluxe;

interface ConnectivityDelegate {
    void onConnectionStatusChanged(boolean connected);
}
