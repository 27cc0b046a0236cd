/*
 * Stand-in for the CH34X USB-serial driver: USB attach/detach broadcasts and the permission answer
 * broadcast go to the state listener; a device's data is read from its node (getDeviceName(), a pty
 * here) by a thread per device that ends when the device detaches.
 */
package cn.wch.uartlib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.callback.IUsbStateChange;

public class WCHUARTManager {
    /** The permission answer broadcast, with UsbManager.EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. */
    public static final String ACTION_USB_PERMISSION = "cn.wch.uartlib.USB_PERMISSION";
    private static WCHUARTManager instance;
    private IUsbStateChange listener;
    private final Map<String, FileChannel> readers = new ConcurrentHashMap<>();

    public static synchronized WCHUARTManager getInstance() { if (instance == null) instance = new WCHUARTManager(); return instance; }

    public void init(Application application) {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) stopReading(device);
                if (listener == null || device == null) return;
                switch (intent.getAction()) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED: listener.usbDeviceAttach(device); break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED: listener.usbDeviceDetach(device); break;
                    default: listener.usbDevicePermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    public void setUsbStateListener(IUsbStateChange listener) { this.listener = listener; }

    public void registerDataCallback(UsbDevice device, IDataCallback callback) throws IOException {
        FileChannel in = FileChannel.open(Paths.get(device.getDeviceName()));
        stopReading(device);
        readers.put(device.getDeviceName(), in);
        new Thread(() -> {
            try {
                ByteBuffer buffer;
                int n;
                while ((n = in.read(buffer = ByteBuffer.allocate(512))) >= 0) {
                    if (n > 0) callback.onData(0, buffer.array(), n);
                }
            } catch (IOException e) {
                // closed on detach (a channel's close wakes a blocked read), or the device went away
            }
        }, "CH34X reader " + device.getDeviceName()).start();
    }

    private void stopReading(UsbDevice device) {
        FileChannel in = device == null ? null : readers.remove(device.getDeviceName());
        try { if (in != null) in.close(); } catch (IOException ignored) { }
    }
}
