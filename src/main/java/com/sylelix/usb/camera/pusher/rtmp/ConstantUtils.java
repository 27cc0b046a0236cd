/*
 * Default camera preview width and height in pixels, 640 by 480.
 */
package com.sylelix.usb.camera.pusher.rtmp;

public class ConstantUtils {
    /**
     * 注意，此处为相机横屏的尺寸
     */
    public static final int DEFAULT_PREVIEW_HEIGHT = 480;
    public static final int DEFAULT_PREVIEW_WIDTH = 640;
}
