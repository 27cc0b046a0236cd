/*
 * Turns the WCH UART library's USB callbacks into calls to one Kotlin function given at
 * construction. Each detach, attach or permission event becomes a SetUsbStateListenerRes holding a
 * status, message, code and the device.
 */
package uts.sdk.modules.WUPCH34X

import android.hardware.usb.UsbDevice
import cn.wch.uartlib.callback.IUsbStateChange

/**
 * USB devices state change listener callback
 */
open class UsbStateChange(response: (res: SetUsbStateListenerRes) -> Unit) : IUsbStateChange {
	open var response: (res: SetUsbStateListenerRes) -> Unit = { _ ->
	}

	init {
		this.response = response
	}

	// USB device detach
	override fun usbDeviceDetach(device: UsbDevice) {
		val res: SetUsbStateListenerRes = SetUsbStateListenerRes(code = 0);
		res.msg = "the device detach";
		// Status tells events apart: 10 detach, 20 attach, 30 permission.
		res.status = 10;
		res.device = device;
		this.response(res);
	}

	// USB device attach
	override fun usbDeviceAttach(device: UsbDevice) {
		val res: SetUsbStateListenerRes = SetUsbStateListenerRes(code = 0);
		res.msg = "the device attach";
		res.status = 20;
		res.device = device;
		this.response(res);
	}

	// USB device request permission
	override fun usbDevicePermission(device: UsbDevice, result: Boolean) {
		val res: SetUsbStateListenerRes = SetUsbStateListenerRes(code = 0);
		res.msg = "the device request permission successful";
		// A denied permission sets code 1 and a failure message, but status stays 30.
		if (!result) {
			res.code = 1;
			res.msg = "the device request permission failed";
		}
		res.status = 30;
		res.device = device;
		this.response(res);
	}
}
