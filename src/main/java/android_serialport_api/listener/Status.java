/*
 * Reasons a serial port open can fail, passed to onFail.
 */
package android_serialport_api.listener;

public enum Status {
    NO_READ_WRITE_PERMISSION, OPEN_FAIL
}
