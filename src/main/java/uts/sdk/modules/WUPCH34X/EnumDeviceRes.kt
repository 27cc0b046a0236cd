/*
 * Device enumeration result: a required numeric code, an optional message and an untyped devices
 * value.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class EnumDeviceRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var devices: Any? = null
) : UTSObject()
