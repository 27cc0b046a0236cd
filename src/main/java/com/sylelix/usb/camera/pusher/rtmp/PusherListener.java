/*
 * Callbacks PusherHelper fires for connecting, connected, failed and stopped states.
 */
package com.sylelix.usb.camera.pusher.rtmp;

public interface PusherListener {

    void onConnect();

    void onConnecting();

    void onError(int code, String msg);

    void onStop();
}
