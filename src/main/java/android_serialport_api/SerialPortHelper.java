package android_serialport_api;

import android_serialport_api.listener.IOpenSerialPortListener;
import android_serialport_api.listener.ISerialPortDataListener;

// SKELETON: to be written for real
public class SerialPortHelper {
    public void setPort(String port) {}
    public void setBaudRate(int baudRate) {}
    public void setParity(int parity) {}
    public void setDataBits(int dataBits) {}
    public void setStopBits(int stopBits) {}
    public void setFlowCon(int flowCon) {}
    public void setIOpenSerialPortListener(IOpenSerialPortListener listener) {}
    public void setISerialPortDataListener(ISerialPortDataListener listener) {}
    public boolean open() { return false; }
    public boolean isOpen() { return false; }
    public void sendHex(String hex) {}
    public void close() {}
}
