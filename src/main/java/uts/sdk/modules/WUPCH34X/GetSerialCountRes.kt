/*
 * Serial count result carrying a required status code, an optional message and a nullable numeric
 * count.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetSerialCountRes(
    @JsonNotNull
    open var code: Number,
    open var msg: String? = null,
    open var serialCount: Number? = null
) : UTSObject()
