/*
 * Callback contract reporting whether a serial device opened, with failure reason.
 */
package android_serialport_api.listener;

import java.io.File;

public interface IOpenSerialPortListener {
    void onSuccess(File device);

    void onFail(File device, Status status);
}
