package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

/**
 * Stand-in for the Weex host's component base class. The host calls createView once to make the
 * native view, hands permission answers to onRequestPermissionsResult and calls destroy at the
 * end; fireEvent hands an event to the page instance.
 */
public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(mInstance.getContext());
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mData.mRef, type, params);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void destroy() {
    }
}
