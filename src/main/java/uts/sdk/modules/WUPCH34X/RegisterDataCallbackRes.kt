/*
 * As built by DataCallback: code 0, a message, the first chunk's serial number and the hex data
 * text.
 */
package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RegisterDataCallbackRes(
  @JsonNotNull
  open var code: Number,
  open var msg: String? = null,
  open var serialNumber: Number? = null,
  open var data: Any? = null
) : UTSObject()
