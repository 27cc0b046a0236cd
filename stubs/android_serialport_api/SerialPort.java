package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the native serial driver: opens the device file read-write (a FIFO opened so does
 * not block) and gives its streams, so a pty or a FIFO serves as the device. The five line settings
 * are taken but not applied: a pty or FIFO has no wire whose speed, framing or flow they could set.
 */
public class SerialPort {
    private final RandomAccessFile file;
    private final InputStream in;
    private final OutputStream out;

    public SerialPort(File device, int baudRate, int dataBits, int parity, int stopBits, int flowCon) throws IOException {
        file = new RandomAccessFile(device, "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        file.close();
    }
}
