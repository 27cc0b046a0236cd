/*
 * Connected devices result carrying a required status code, an optional message and an untyped
 * device list.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetConnectedDevicesRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var connectedDevices: Any? = null
) : UTSObject()
