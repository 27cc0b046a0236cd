/*
 * Wraps a UTSCallback as DataCallback's response function, and onDataByJs forwards each chunk
 * unchanged.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.UTSCallback

open class DataCallbackByJs(timeout: Number ,response : UTSCallback): DataCallback(timeout,fun(res:RegisterDataCallbackRes){response.invoke(res)}) {
    open fun onDataByJs(serialNumber: Int, bytes: ByteArray, length: Int) {
        onData(serialNumber, bytes, length)
    }

}
