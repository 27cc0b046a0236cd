package io.dcloud.common.adapter.util;

/**
 * Stand-in for the uni-app host's device facts: the root of the app's file system, filled when
 * the host starts (see WXSDKInstance).
 */
public class DeviceInfo {
    public static String sBaseFsRootPath;
}
