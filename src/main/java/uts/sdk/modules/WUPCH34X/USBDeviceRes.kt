/*
 * Device result: a required code, an optional message, an optional integer device index and an
 * untyped device value.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class USBDeviceRes(
    @JsonNotNull open var code: Number,
    open var msg: String? = null,
    open var deviceInx: Int? = null,
    open var device: Any? = null
) : UTSObject()
