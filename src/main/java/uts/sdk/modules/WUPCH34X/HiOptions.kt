/*
 * Options holding a required name and an optional success callback that receives a HiResult.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HiOptions (
    @JsonNotNull open var name: String,
    open var success: ((res: HiResult) -> Unit)? = null
) : UTSObject()
