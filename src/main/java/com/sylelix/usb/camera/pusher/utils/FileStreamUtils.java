/*
 * Keeps one static buffered output stream to a file so that encoded bytes can be appended to it
 * from elsewhere in the program. createfile opens the target and replaces any existing file, the
 * putFileStream overloads append to it, and releaseFile flushes and closes it. Writes made before
 * any createfile are dropped because the stream is still null.
 */
package com.sylelix.usb.camera.pusher.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStreamUtils {
    /**
     * Root of external storage with a trailing separator, worked out once when the class loads.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private static BufferedOutputStream outputStream;

    public static void createfile(String path) {
        // An earlier stream is closed and any existing file is deleted first, so writing starts
        // from empty. If opening fails, the error is only printed and outputStream keeps the
        // earlier, closed stream.
        releaseFile();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseFile() {
        try {
            if (outputStream != null) {
                try {
                    // close is in the finally block so the file is closed even when flushing
                    // throws; either IOException is only printed.
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void putFileStream(byte[] bytes, int offset, int count) {
        if (outputStream != null) {
            try {
                outputStream.write(bytes, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void putFileStream(byte[] bytes) {
        if (outputStream != null) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
