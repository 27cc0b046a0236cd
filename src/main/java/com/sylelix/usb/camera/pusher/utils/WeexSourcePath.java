/*
 * Holds storage root paths copied from the io.dcloud runtime when the class loads, plus folder
 * names for images, video and temporary files.
 */
package com.sylelix.usb.camera.pusher.utils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

public class WeexSourcePath {


    public static String sBaseFsAppsPath = BaseInfo.sBaseFsAppsPath;
    public static String packagePath = DeviceInfo.sBaseFsRootPath;
    public static String imageDir = "images";
    public static String videoDir = "video";

    public static String tmpDir = "tmp";


}
