package com.serenegiant.usb;

// SKELETON: to be written for real
public class USBMonitor {
    public static class UsbControlBlock {
        public int getDeviceId() { return 0; }
        public String getDeviceName() { return null; }
        public String getDeviceKeyName() { return null; }
        public int getDeviceKey() { return 0; }
        public int getProductId() { return 0; }
        public String getProductName() { return null; }
        public String getSerial() { return null; }
        public String getUsbVersion() { return null; }
        public int getVenderId() { return 0; }
        public String getVersion() { return null; }
    }
}
