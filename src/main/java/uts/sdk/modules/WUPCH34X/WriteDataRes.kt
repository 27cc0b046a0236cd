package uts.sdk.modules.WUPCH34X

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Result of a write; code is required, while msg, dataLength and commandStr default to null.
 */
open class WriteDataRes (
	/**
	 * Error Code
	 */
	@JsonNotNull
	public open var code: Number,
	/**
	 * Error message
	 */
	public open var msg: String? = null,
	/**
	 * The length of the data
	 */
	public open var dataLength: Number? = null,
	/**
	 * The command currently being sent
	 */
	public open var commandStr: String? = null
) : UTSObject()
