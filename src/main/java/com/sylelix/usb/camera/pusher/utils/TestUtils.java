/*
 * Enforces a trial period: while isTest is set, isTest() throws once more than outTime seconds
 * have passed since the fixed timestamp.
 */
package com.sylelix.usb.camera.pusher.utils;

import java.util.Date;

public class TestUtils {
    public static boolean isTest;
    /**
     * 3600 * 24 * 30 = 2592000 seconds, which is 30 days.
     */
    private static final int outTime = 3600 * 24 * 30;
    private static final long timestamp = 1724034232;

    public static void isTest() throws LevenException {
        long nowtimestamp = new Date().getTime() / 1000;
        if (isTest) {
            long time = nowtimestamp - timestamp;
            if (time > outTime) {
                throw new LevenException("当前测试版本已过期，请购买正式版");
            }
        }

    }

    public static int getRemainDay() {
        long nowtimestamp = new Date().getTime() / 1000;
        long time = nowtimestamp - timestamp;
        // Integer division then truncates to whole days, and the result goes negative once the
        // period has passed.
        time = outTime - time;
        return (int) (time / 3600 / 24);
    }
}
