package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

/**
 * USB devices under Robolectric, where UsbDevice has no public constructor: made through the hidden
 * UsbDevice.Builder, attached and detached through UsbManager and the system's broadcasts.
 */
public final class UsbDevices {
    public static UsbDevice make(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public static void attach(Context context, UsbDevice device) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        broadcast(context, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(Context context, UsbDevice device) {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        broadcast(context, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
