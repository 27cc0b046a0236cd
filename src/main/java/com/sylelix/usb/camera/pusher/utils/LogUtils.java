/*
 * Debug logging sink whose d method discards both the tag and the message.
 */
package com.sylelix.usb.camera.pusher.utils;

public class LogUtils {
    /**
     * 日志输出已关闭
     */
    public static void d(String TAG, String data) {
    }
}
