/*
 * Result whose numeric code and message are both required and never null.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HiResult(
    @JsonNotNull open var code: Number,
    @JsonNotNull open var msg: String
) : UTSObject()
