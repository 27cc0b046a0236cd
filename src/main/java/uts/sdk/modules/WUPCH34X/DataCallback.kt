/*
 * Turns incoming serial chunks into one hex text and delivers each batch to the response function
 * as a RegisterDataCallbackRes. The first chunk of a batch starts a timer, later chunks append to
 * the buffer, and when the timer fires the buffer goes out. The flag, buffer and timer id are
 * state kept outside this class.
 */
package uts.sdk.modules.WUPCH34X

import cn.wch.uartlib.callback.IDataCallback

import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.concat
import io.dcloud.uts.setTimeout

open class DataCallback(timeout: Number ,response : (res:RegisterDataCallbackRes)->Unit): IDataCallback {
    open var response : (res:RegisterDataCallbackRes)->Unit = { _ -> }
    open var timeout: Number = 0

    init {
        this.response = response
        this.timeout = timeout
    }

    override fun onData(serialNumber: Int, bytes: ByteArray, length: Int) {

        // After a delivery a new batch begins; e.g. with timeout 100, chunks at 0 and 40 ms arrive
        // in one response at 100 ms.
        if (dcIsComplete) {
            // 开启新数据入库
            dcResStr = ""
            dcIsComplete = false
            if (dcResTimerID > 0){
                clearTimeout(dcResTimerID)
            }
            // Later chunks never restart this timer, and the reported serialNumber is the first
            // chunk's.
            dcResTimerID = setTimeout(fun() {
                dcIsComplete = true
                clearTimeout(dcResTimerID)
                val res = RegisterDataCallbackRes(
                        code = 0,
                        msg = "data callback successful",
                        serialNumber = serialNumber,
                        data = dcResStr
                )
                response.invoke(res)
            }, timeout)
        }

        // 用文本形式传输
        dcResStr = dcResStr.concat(bytesToHexString(bytes, length))
    }
}
