package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the USB camera library's preview view: a plain View (the preview shows as its
 * background colour, see UVCCameraHelper) that keeps the component's callback and, as a texture
 * view's surface comes and goes, reports onSurfaceCreated when it enters a window and
 * onSurfaceDestroy when it leaves it.
 */
public class UVCCameraTextureView extends View implements CameraViewInterface {
    private Callback callback;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (callback != null) {
            callback.onSurfaceCreated(this, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (callback != null) {
            callback.onSurfaceDestroy(this, null);
        }
    }
}
