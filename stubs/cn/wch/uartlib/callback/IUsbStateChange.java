package cn.wch.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the CH34X driver's USB state listener (see WCHUARTManager).
 */
public interface IUsbStateChange {
    void usbDeviceDetach(UsbDevice device);

    void usbDeviceAttach(UsbDevice device);

    void usbDevicePermission(UsbDevice device, boolean result);
}
