/*
 * Callback contract delivering bytes read from, and written to, a serial port.
 */
package android_serialport_api.listener;

public interface ISerialPortDataListener {
    void onDataReceived(byte[] bytes, int size);

    void onDataSend(byte[] bytes);
}
