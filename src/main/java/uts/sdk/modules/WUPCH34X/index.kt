package uts.sdk.modules.WUPCH34X

import android.hardware.usb.UsbDevice

import cn.wch.uartlib.WCHUARTManager

import io.dcloud.uts.UTSCallback

// DataCallback's batch: whether the last one was handed back, its hex text so far, its timer.
var dcIsComplete: Boolean = true
var dcResStr: String = ""
var dcResTimerID: Number = 0

/**
 * Two upper-case hex digits a byte, no separator, for the first length bytes.
 */
fun bytesToHexString(bytes: ByteArray, length: Int): String {
    val sb = StringBuilder()
    for (i in 0 until length) {
        sb.append(String.format("%02X", bytes[i].toInt() and 0xFF))
    }
    return sb.toString()
}

/**
 * Hands USB attach (status 20), detach (10) and permission (30) events to response.
 */
fun setUsbStateListener(response: (res: SetUsbStateListenerRes) -> Unit) {
    WCHUARTManager.getInstance().setUsbStateListener(UsbStateChange(response))
}

fun setUsbStateListenerByJs(response: UTSCallback) {
    setUsbStateListener(fun(res: SetUsbStateListenerRes) { response.invoke(res) })
}

/**
 * Hands the device's data to response, the chunks within timeout of a batch's first chunk as one.
 */
fun registerDataCallback(device: UsbDevice, timeout: Number, response: (res: RegisterDataCallbackRes) -> Unit) {
    WCHUARTManager.getInstance().registerDataCallback(device, DataCallback(timeout, response))
}

fun registerDataCallbackByJs(device: UsbDevice, timeout: Number, response: UTSCallback) {
    WCHUARTManager.getInstance().registerDataCallback(device, DataCallbackByJs(timeout, response))
}
