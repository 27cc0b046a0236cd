/*
 * Connection check result: a required code, an optional message, an optional connected flag and an
 * optional integer device index.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IsConnectedRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var isConnected: Boolean? = null,
    open var deviceInx: Int? = null
) : UTSObject()
