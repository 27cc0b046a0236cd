/*
 * Read result: a required code, an optional message and the data as an untyped value.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReadDataRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var data: Any? = null
) : UTSObject()
