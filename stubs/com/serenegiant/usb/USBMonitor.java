package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB camera library's USB monitor: only its control block, which describes the
 * opened device; every value is read from the UsbDevice (see UVCCameraHelper).
 */
public class USBMonitor {
    public static class UsbControlBlock {
        private final UsbDevice device;

        public UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public int getDeviceId() { return device.getDeviceId(); }
        public String getDeviceName() { return device.getDeviceName(); }
        public String getDeviceKeyName() {
            return device.getDeviceName() + "#" + device.getVendorId() + "#" + device.getProductId() + "#" + getSerial();
        }
        public int getDeviceKey() { return getDeviceKeyName().hashCode(); }
        public int getProductId() { return device.getProductId(); }
        public String getProductName() { return device.getProductName(); }
        public String getSerial() { return device.getSerialNumber(); }
        // The USB version sits in the raw descriptors, which Android's UsbDevice doesn't give.
        public String getUsbVersion() { return null; }
        public int getVenderId() { return device.getVendorId(); }
        public String getVersion() { return device.getVersion(); }
    }
}
