package cn.jallelin.serialportlibrary.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes to Android's log.
 */
public class LogCat {
    /**
     * Android's log needs no set-up; kept for the callers that prepare it first.
     */
    public static void init(Context context) {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
