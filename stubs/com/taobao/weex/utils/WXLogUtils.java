package com.taobao.weex.utils;

import android.util.Log;

/**
 * Stand-in for the Weex host's logger, writing to Android's log.
 */
public class WXLogUtils {
    public static void e(String msg) {
        Log.e("weex", msg);
    }
}
