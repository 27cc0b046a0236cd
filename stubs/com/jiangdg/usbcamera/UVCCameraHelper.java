/*
 * Works on Android's UsbManager and ffmpeg on the PATH, and initUSBMonitor must run first because
 * it sets the activity, the UsbManager and the kept file. A detach of the open device closes it
 * and reports it disconnected before the detach itself. Recording streams ffmpeg's test-picture
 * H.264, and AAC unless voice is off, to the encode listener. It writes the video to kept so
 * stopRecording can remux it into recordPath.mp4. closeCamera and release reach stopRecording too.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.jiangdg.usbcamera.utils.BitmapUtils;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler.OnCaptureListener;
import com.serenegiant.usb.common.AbstractUVCCameraHandler.OnEncodeResultListener;
import com.serenegiant.usb.common.AbstractUVCCameraHandler.OnPreViewResultListener;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB camera library's helper: devices from Android's UsbManager and its
 * broadcasts; a solid-colour picture (painted on the preview view, captured as JPEG); recording
 * by Debian's ffmpeg (test picture as H.264 chunks to onEncodeResult, on stop a finished .mp4).
 */
public class UVCCameraHelper {
    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);
        void onDettachDev(UsbDevice device);
        void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew);
        void onDisConnectDev(UsbDevice device);
    }

    private static final int COLOR = 0xFF2878C8;
    private static final List<Size> SIZES = Arrays.asList(new Size(320, 240), new Size(640, 480), new Size(1280, 720));
    private int width, height;
    private Activity activity;
    private OnMyDevConnectListener listener;
    private UsbManager usbManager;
    private BroadcastReceiver receiver;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private View previewView;
    private String recordPath;
    /** The recorded video stream, put into the finished file on stop. */
    private File kept;
    private OnEncodeResultListener encodeListener;
    private final List<Process> encoders = new ArrayList<>();
    private final List<Thread> readers = new ArrayList<>();

    /** A new helper each call; only the preview size of the settings is used. */
    public static UVCCameraHelper getInstance(int a, float b, int c, int d, int e, int width, int height) {
        UVCCameraHelper helper = new UVCCameraHelper();
        helper.updateResolution(width, height);
        return helper;
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        this.activity = activity;
        this.listener = listener;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        kept = new File(activity.getCacheDir(), "recording.h264");
    }

    /** No preview frames are made here. */
    public void setOnPreviewFrameListener(OnPreViewResultListener listener) {}

    /** Reports the devices already there, then follows the attach/detach broadcasts. */
    public void registerUSB() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttachDev(d);
                    return;
                }
                if (d != null && d.equals(device)) {
                    closeCamera();
                    device = null;
                    listener.onDisConnectDev(d);
                }
                listener.onDettachDev(d);
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        for (UsbDevice d : getUsbDeviceList()) listener.onAttachDev(d);
    }

    public void unregisterUSB() {
        if (receiver != null) activity.unregisterReceiver(receiver);
        receiver = null;
    }

    public List<UsbDevice> getUsbDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /** Opens the index-th device as the camera and reports it connected. */
    public void requestPermission(int index) {
        // Opens the device directly, with no permission request. The library's requestPermission
        // instead asks its USBMonitor for USB permission first.
        List<UsbDevice> list = getUsbDeviceList();
        if (index >= list.size()) return;
        device = list.get(index);
        openCamera();
        if (isCameraOpened()) listener.onConnectDev(device, new USBMonitor.UsbControlBlock(device), true);
    }

    public boolean isCameraOpened() { return connection != null; }

    public void openCamera() {
        if (device != null && connection == null) connection = usbManager.openDevice(device);
    }

    public void closeCamera() {
        stopRecording();
        if (connection != null) connection.close();
        connection = null;
    }

    public void startPreview(CameraViewInterface cameraView) {
        previewView = (View) cameraView;
        previewView.setBackgroundColor(COLOR);
    }

    public void stopPreview() {
        if (previewView != null) previewView.setBackground(null);
        previewView = null;
    }

    /**
     * A fixed list of three sizes. The library asks the connected camera for its sizes.
     */
    public List<Size> getSupportedPreviewSizes() { return SIZES; }

    public void updateResolution(int width, int height) { this.width = width; this.height = height; }

    /** The test picture has no mains flicker to cancel. */
    public void setPowerlineFrequency(int value) {}

    public int getPreviewWidth() { return width; }

    public int getPreviewHeight() { return height; }

    /** Writes one frame of the preview size as a JPEG at path. */
    public void capturePicture(String path, OnCaptureListener listener) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(COLOR);
        try (OutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        listener.onCaptureResult(path);
    }

    public void captureBase64(OnCaptureListener listener) {
        File jpeg = new File(activity.getCacheDir(), "capture" + System.nanoTime() + ".jpg");
        capturePicture(jpeg.getPath(), path -> {
            String base64 = BitmapUtils.imagePath2Base64(path);
            jpeg.delete();
            listener.onCaptureResult(base64);
        });
    }

    public boolean isRecording() { return encodeListener != null; }

    /** Chunks of video (type 1, also kept in the cache folder) and, with voice on, audio (type 0). */
    public void startRecording(RecordParams params, OnEncodeResultListener listener) {
        recordPath = params.getRecordPath();
        encodeListener = listener;
        encode(1, "testsrc=size=" + width + "x" + height + ":rate=30", "libx264", "h264");
        if (!params.isVoiceClose()) encode(0, "sine", "aac", "adts");
    }

    private void encode(int type, String source, String codec, String format) {
        OnEncodeResultListener l = encodeListener;
        long start = System.currentTimeMillis();
        Process p = ffmpeg("-re", "-f", "lavfi", "-i", source, "-c", codec, "-tune", "zerolatency", "-f", format, "pipe:1");
        encoders.add(p);
        Thread t = new Thread(() -> {
            try (InputStream in = p.getInputStream();
                 OutputStream file = type == 1 ? new FileOutputStream(kept) : OutputStream.nullOutputStream()) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; buf = new byte[16384]) {
                    file.write(buf, 0, n);
                    l.onEncodeResult(buf, 0, n, System.currentTimeMillis() - start, type);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        readers.add(t);
        t.start();
    }

    /** Ends the encoders, puts what they made into recordPath.mp4 and reports that file. */
    public void stopRecording() {
        if (!isRecording()) return;
        OnEncodeResultListener l = encodeListener;
        encodeListener = null;
        encoders.forEach(p -> p.toHandle().destroy()); // SIGTERM: ffmpeg ends its stream, ours stay open
        try {
            for (Thread t : readers) t.join(3000);
        } catch (InterruptedException ignored) {
        }
        encoders.forEach(Process::destroyForcibly);
        encoders.clear();
        readers.clear();
        Process mux = ffmpeg("-y", "-framerate", "30", "-i", kept.getPath(), "-c", "copy", recordPath + ".mp4");
        try {
            if (!mux.waitFor(10, TimeUnit.SECONDS)) mux.destroyForcibly();
        } catch (InterruptedException ignored) {
        }
        kept.delete();
        l.onRecordResult(recordPath + ".mp4");
    }

    private static Process ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        try {
            return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void release() {
        closeCamera();
        unregisterUSB();
        stopPreview();
    }
}
