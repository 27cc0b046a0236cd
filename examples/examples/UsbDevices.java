package examples;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

/**
 * Makes a UsbDevice under Robolectric through Android's hidden UsbDevice.Builder (UsbDevice has no
 * public constructor); hand it to ShadowUsbManager.addOrUpdateUsbDevice and the attach broadcast.
 */
public class UsbDevices {
    public static UsbDevice make(String name, String serial) {
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0xEF, 2, 1, "Maker", "USB Camera", "1.00",
                new UsbConfiguration[0], serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }
}
