/*
 * Wraps one serial device. Line settings are set through setters first. open checks the device
 * node, opens SerialPort with those settings and starts a reading thread. sendHex writes to the
 * port, and close stops the thread and closes the port. The volatile open flag and dataListener
 * are shared between the caller's thread and the reader. The reader loops while open is true and
 * rereads the listener for each chunk, so the listener can be swapped or cleared while reading
 * runs. openListener hears how open turned out, and the data listener sees both received and sent
 * bytes.
 */
package android_serialport_api;

import android.util.Log;

import android_serialport_api.listener.IOpenSerialPortListener;
import android_serialport_api.listener.ISerialPortDataListener;
import android_serialport_api.listener.Status;
import android_serialport_api.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * One serial port: its path and line settings, open/close, a reading thread that hands each read
 * to the data listener, and hex commands written to the port.
 */
public class SerialPortHelper {
    private static final String TAG = "SerialPortHelper";
    private String port;
    /**
     * These defaults apply when no setter is called: 9600 baud, 8 data bits, parity 0, 1 stop bit,
     * flow control 0.
     */
    private int baudRate = 9600, dataBits = 8, parity = 0, stopBits = 1, flowCon = 0;
    private IOpenSerialPortListener openListener;
    private volatile ISerialPortDataListener dataListener;
    private SerialPort serialPort;
    private Thread reader;
    private volatile boolean open;

    public void setPort(String port) { this.port = port; }
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
    public void setParity(int parity) { this.parity = parity; }
    public void setDataBits(int dataBits) { this.dataBits = dataBits; }
    public void setStopBits(int stopBits) { this.stopBits = stopBits; }
    public void setFlowCon(int flowCon) { this.flowCon = flowCon; }
    public void setIOpenSerialPortListener(IOpenSerialPortListener listener) { openListener = listener; }
    public void setISerialPortDataListener(ISerialPortDataListener listener) { dataListener = listener; }

    public boolean open() {
        File device = new File(port == null ? "" : port);
        if (!device.exists()) {
            return fail(device, Status.OPEN_FAIL);
        }
        // Permission is checked separately so the caller gets NO_READ_WRITE_PERMISSION rather than
        // OPEN_FAIL.
        if (!device.canRead() || !device.canWrite()) {
            return fail(device, Status.NO_READ_WRITE_PERMISSION);
        }
        try {
            serialPort = new SerialPort(device, baudRate, dataBits, parity, stopBits, flowCon);
        } catch (IOException e) {
            Log.e(TAG, "open: " + e);
            return fail(device, Status.OPEN_FAIL);
        }
        // open must be true before the thread starts, or its loop would end at once.
        open = true;
        final InputStream in = serialPort.getInputStream();
        reader = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (open) {
                    // Polling available() instead of blocking in read lets the loop notice open
                    // turning false within about 10 ms, so close's join is not left waiting on a
                    // blocked read.
                    if (in.available() > 0) {
                        int n = in.read(buf);
                        // The listener is read once into a local, so if it is cleared between the
                        // null check and the call, no NullPointerException follows.
                        ISerialPortDataListener l = dataListener;
                        if (l != null) {
                            // The copy has exactly n bytes and is not overwritten by the next
                            // read: a 3-byte read hands over a 3-element array and 3.
                            l.onDataReceived(Arrays.copyOf(buf, n), n);
                        }
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // An IOException or an interrupt ends the reading thread after it is logged.
                Log.e(TAG, "read stopped: " + e);
            }
        }, "serial-read");
        reader.start();
        // Success is reported only after the reader is running.
        if (openListener != null) {
            openListener.onSuccess(device);
        }
        return true;
    }

    /**
     * On failure nothing was opened: open stays false and no thread is started.
     */
    private boolean fail(File device, Status status) {
        if (openListener != null) {
            openListener.onFail(device, status);
        }
        return false;
    }

    public boolean isOpen() {
        return open;
    }

    public void sendHex(String hex) {
        byte[] bytes = ByteUtils.hexToByteArr(hex);
        try {
            // A successful open must come first, because serialPort is only set there.
            serialPort.getOutputStream().write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "send " + hex + ": " + e);
            return;
        }
        // onDataSend fires only after the write succeeded; a failed write is logged and nothing
        // else happens.
        ISerialPortDataListener l = dataListener;
        if (l != null) {
            l.onDataSend(bytes);
        }
    }

    public void close() {
        // Closing when not open does nothing, so repeated calls are harmless.
        if (!open) {
            return;
        }
        // open is cleared first so the reader leaves its loop. The join, up to one second, lets
        // the reader finish its current pass before the port is closed under it.
        open = false;
        try {
            reader.join(1000);
            serialPort.close();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
