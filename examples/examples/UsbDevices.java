/*
 * Helpers that let tests and examples make USB devices and move them in and out of Robolectric's
 * shadowed UsbManager. attach and detach change the shadow's device list before broadcasting, so a
 * receiver that queries UsbManager when the broadcast arrives already sees the change. broadcast
 * idles the main looper, so receivers have run before the call returns.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

/**
 * USB devices under Robolectric, where UsbDevice has no public constructor: made through Android's
 * hidden UsbDevice.Builder, attached and detached through UsbManager and the system's broadcasts.
 */
public final class UsbDevices {
    public static UsbDevice make(String name, String serial) {
        // The numeric ids and strings are the same for every device made here; only the name and
        // the serial differ. The device has no configurations. The serial reader returns serial
        // for any package, so tests can assert values such as "CAM0001".
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0xEF, 2, 1, "Maker", "USB Device", "1.00",
                new UsbConfiguration[0], serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    public static void attach(Context context, UsbDevice device) {
        // The true argument also records permission for the device as granted in the shadow.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        broadcast(context, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(Context context, UsbDevice device) {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        broadcast(context, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        // Under Robolectric, sendBroadcast only queues delivery on the main looper, and idle() is
        // what delivers it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
