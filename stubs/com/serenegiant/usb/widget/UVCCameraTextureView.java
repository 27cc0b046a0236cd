package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written for real
public class UVCCameraTextureView extends View implements CameraViewInterface {
    public UVCCameraTextureView(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override
    public void setCallback(Callback callback) {}
}
