package uts.sdk.modules.WUPCH34X

// SKELETON: to be written for real
var dcIsComplete: Boolean = true
var dcResStr: String = ""
var dcResTimerID: Number = 0

fun bytesToHexString(bytes: ByteArray, length: Int): String = ""
