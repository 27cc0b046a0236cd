package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written for real
public class UVCCameraHelper {
    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);
        void onDettachDev(UsbDevice device);
        void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew);
        void onDisConnectDev(UsbDevice device);
    }
    public static UVCCameraHelper getInstance(int a, float b, int c, int d, int e, int width, int height) { return new UVCCameraHelper(); }
    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {}
    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {}
    public void registerUSB() {}
    public void unregisterUSB() {}
    public void requestPermission(int index) {}
    public List<UsbDevice> getUsbDeviceList() { return new ArrayList<>(); }
    public boolean isCameraOpened() { return false; }
    public void openCamera() {}
    public void closeCamera() {}
    public void startPreview(CameraViewInterface cameraView) {}
    public void stopPreview() {}
    public List<Size> getSupportedPreviewSizes() { return null; }
    public void updateResolution(int width, int height) {}
    public void setPowerlineFrequency(int value) {}
    public int getPreviewWidth() { return 0; }
    public int getPreviewHeight() { return 0; }
    public void capturePicture(String path, AbstractUVCCameraHandler.OnCaptureListener listener) {}
    public void captureBase64(AbstractUVCCameraHandler.OnCaptureListener listener) {}
    public boolean isRecording() { return false; }
    public void startRecording(RecordParams params, AbstractUVCCameraHandler.OnEncodeResultListener listener) {}
    public void stopRecording() {}
    public void release() {}
}
