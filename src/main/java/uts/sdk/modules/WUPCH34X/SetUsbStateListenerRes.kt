/*
 * USB state change result: a required code, an optional message, an untyped device and an optional
 * numeric status.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SetUsbStateListenerRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var device: Any? = null,
    open var status: Number? = null
) : UTSObject()
