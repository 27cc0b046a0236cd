package io.dcloud.common.util;

/**
 * Stand-in for the uni-app host's base facts: the folder of its apps, filled when the host starts
 * (see WXSDKInstance).
 */
public class BaseInfo {
    public static String sBaseFsAppsPath;
}
