package com.serenegiant.usb;

/**
 * Stand-in for the USB camera library's frame size (see UVCCameraHelper).
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
