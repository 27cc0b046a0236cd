package com.serenegiant.usb.common;

/**
 * Stand-in for the USB camera library's camera handler: only the listeners the component hands
 * to UVCCameraHelper.
 */
public abstract class AbstractUVCCameraHandler {
    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] data);
    }

    public interface OnCaptureListener {
        void onCaptureResult(String picPath);
    }

    public interface OnEncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onRecordResult(String videoPath);
    }
}
