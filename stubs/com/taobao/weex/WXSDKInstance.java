package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the uni-app (Weex) host's page instance. Creating it starts the host's part that
 * the plug-ins read: the app's file-system roots, laid out under the app's files folder.
 * fireEvent is where the host would hand a component's event to the page's JS listeners.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
        DeviceInfo.sBaseFsRootPath = context.getFilesDir().getAbsolutePath();
        BaseInfo.sBaseFsAppsPath = new File(context.getFilesDir(), "apps").getAbsolutePath();
    }

    public Context getContext() {
        return mContext;
    }

    public void fireEvent(String elementRef, String type, Map<String, Object> data) {
        Log.i("WXSDKInstance", elementRef + " " + type + " " + data);
    }
}
