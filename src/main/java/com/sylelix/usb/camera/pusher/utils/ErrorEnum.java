/*
 * Holds a shared default error code, -1, as a mutable static.
 */
package com.sylelix.usb.camera.pusher.utils;

public class ErrorEnum {
    public static int DEFAULT_ERROR = -1;
}
