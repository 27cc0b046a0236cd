/*
 * Resolves the component's image, video and temp folders under WeexSourcePath.packagePath, making
 * each one when needed, and deletes files or whole trees. Each getter calls createDir every time,
 * so a folder removed in the meantime comes back on the next call.
 */
package com.sylelix.usb.camera.pusher.utils;

import java.io.File;

/**
 * The component's folders under the app's package path, each made when absent.
 */
public class FileUtil {
    public static String getDefaultImagePath() {
        return getDefaultPath(WeexSourcePath.imageDir);
    }

    public static String getDefaultVideoPath() {
        return getDefaultPath(WeexSourcePath.videoDir);
    }

    public static String getDefaultTmpPath() {
        return getDefaultPath(WeexSourcePath.tmpDir);
    }

    private static String getDefaultPath(String dir) {
        File file = new File(WeexSourcePath.packagePath, dir);
        createDir(file);
        return file.getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static void createDir(File dir) {
        if (!dir.exists()) {
            // mkdirs also makes missing parent folders, and its result is ignored.
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
