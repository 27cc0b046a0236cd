package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// SKELETON: to be written for real
public class SerialPort {
    public SerialPort(File device, int baudRate, int dataBits, int parity, int stopBits, int flowCon) throws IOException {}
    public InputStream getInputStream() { return null; }
    public OutputStream getOutputStream() { return null; }
    public void close() {}
}
