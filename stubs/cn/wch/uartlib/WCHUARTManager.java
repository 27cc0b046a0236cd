package cn.wch.uartlib;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.callback.IUsbStateChange;

// SKELETON: to be written for real
public class WCHUARTManager {
    private static WCHUARTManager instance;
    public static synchronized WCHUARTManager getInstance() { if (instance == null) instance = new WCHUARTManager(); return instance; }
    public void init(Application application) {}
    public void setUsbStateListener(IUsbStateChange listener) {}
    public void registerDataCallback(UsbDevice device, IDataCallback callback) {}
}
