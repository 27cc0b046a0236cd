/*
 * Runs the CH34X plug-in's JS entry points under Robolectric against a made-up device. The order
 * matters. The app-start hook runs first. The USB state listener is set next, so the attach and
 * permission broadcasts that follow are reported. The data callback is then registered on the
 * now-granted device. The main looper is driven in real time for -Dseconds while reads arrive, and
 * the device is detached last.
 */
package uts.sdk.modules.WUPCH34X;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.wch.uartlib.WCHUARTManager;
import examples.UsbDevices;
import io.dcloud.uts.UTSCallback;

/**
 * The host's part for the CH34X plug-in: app start, the USB state listener, a device whose node is
 * -Ddevice= attached and granted, its data with -Dtimeout= for -Dseconds= of real time, then detached.
 */
@RunWith(RobolectricTestRunner.class)
public class CH34XExample {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The plug-in's app-start hook runs before any other plug-in call, as it would when the
        // host starts.
        new AppHookProxy().onCreate(application);
        IndexKt.setUsbStateListenerByJs(new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Each state report arrives as a single SetUsbStateListenerRes, and its device is
                // read as a UsbDevice.
                SetUsbStateListenerRes res = (SetUsbStateListenerRes) args[0];
                System.out.println("usb state: code=" + res.getCode() + " status=" + res.getStatus() + " msg=" + res.getMsg()
                        + " device=" + ((UsbDevice) res.getDevice()).getDeviceName());
                return null;
            }
        });
        UsbDevice device = UsbDevices.make(System.getProperty("device", "/tmp/ch34xA"), "CH34X0001");
        UsbDevices.attach(application, device);
        // Permission is answered as the system would once the user allows it: a broadcast with
        // WCHUARTManager's action and the granted extra set.
        UsbDevices.broadcast(application, new Intent(WCHUARTManager.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // -Dtimeout (500 when absent) is the batching window handed to registerDataCallbackByJs.
        IndexKt.registerDataCallbackByJs(device, Integer.getInteger("timeout", 500), new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                RegisterDataCallbackRes res = (RegisterDataCallbackRes) args[0];
                System.out.println("data: code=" + res.getCode() + " msg=" + res.getMsg() + " data=" + res.getData());
                return null;
            }
        });
        System.out.println("reading " + device.getDeviceName());
        // -Dseconds defaults to 10, which puts the end 10 000 ms ahead.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        // Each pass sleeps about 10 ms and then advances the looper by exactly the real time that
        // passed since the previous pass. Timers the plug-in posts, such as its batch timeout,
        // therefore fire close to their real time.
        for (long last = System.currentTimeMillis(), now; last < end; last = now) {
            Thread.sleep(10);
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
        UsbDevices.detach(application, device);
    }
}
