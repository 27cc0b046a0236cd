/*
 * A checked exception that carries only a message.
 */
package com.sylelix.usb.camera.pusher.utils;

public class LevenException extends Exception {
    public LevenException(String message) {
        super(message);
    }
}
