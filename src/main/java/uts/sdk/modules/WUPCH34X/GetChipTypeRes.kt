/*
 * Chip type result carrying a required status code, an optional message and an untyped chip type.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetChipTypeRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var chipType: Any? = null
) : UTSObject()
