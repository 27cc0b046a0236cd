/*
 * JSON-object form of the options; reading name before it is assigned throws, and success may be
 * null.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class HiOptionsJSONObject: UTSJSONObject() {
    open lateinit var name: String
    open var success: UTSCallback? = null
}
