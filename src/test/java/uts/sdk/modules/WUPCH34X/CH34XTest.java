/*
 * Robolectric tests of the CH34X module's IndexKt entry points. The first two tests send USB
 * attach, permission and detach broadcasts through UsbDevices and check that the state listener
 * gets them, but only once AppHookProxy.onCreate or AppHookProxyByJs.onCreateByJs has run. The
 * data tests write bytes into one end of a socat pty pair whose other end is the device node, and
 * check that the data callback merges or splits the chunks by its timeout. openDevice must run
 * before write, because write uses the pty end that openDevice opens; tearDown resets the device,
 * socat, the driver listener and dcIsComplete after each test.
 */
package uts.sdk.modules.WUPCH34X;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.wch.uartlib.WCHUARTManager;
import examples.UsbDevices;
import io.dcloud.uts.UTSCallback;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class CH34XTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by collect with the first argument of each call, in call order; each test casts the
     * entries to the response type it expects.
     */
    private final List<Object> results = new ArrayList<>();
    private final UTSCallback collect = new UTSCallback() {
        @Override
        public Object invoke(Object... args) {
            results.add(args[0]);
            return null;
        }
    };
    private UsbDevice device;
    private File dir;
    /**
     * Set only by openDevice, so tearDown uses it as the sign that dir and the pty pair exist.
     */
    private Process socat;
    private FileOutputStream other;

    @After
    public void tearDown() throws Exception {
        // The second test sees a detach as status 10, so detaching here keeps the device from
        // staying attached into the next test.
        if (device != null) UsbDevices.detach(app, device);
        if (other != null) other.close();
        if (socat != null) {
            socat.destroy();
            // Waits up to five seconds for socat to exit before deleting its files; the directory
            // is deleted last because File.delete fails on a directory that is not empty.
            socat.waitFor(5, TimeUnit.SECONDS);
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
        // getInstance returns one shared driver, so without this reset its listener would outlive
        // this test.
        WCHUARTManager.getInstance().setUsbStateListener(null);
        IndexKt.setDcIsComplete(true);
    }

    @Test
    public void appStartLetsUsbEventsReachTheListener() {
        List<SetUsbStateListenerRes> events = new ArrayList<>();
        IndexKt.setUsbStateListener(res -> { events.add(res); return Unit.INSTANCE; });
        device = UsbDevices.make("/dev/bus/usb/001/002", "CH34X0001");
        UsbDevices.attach(app, device);
        // A listener is already set, yet the attach gives no event, because no app hook has run.
        assertTrue(events.isEmpty());

        new AppHookProxyByJs().onCreateByJs(app);
        UsbDevices.attach(app, device);
        assertEquals(1, events.size());
        assertEquals(20, events.get(0).getStatus());
    }

    @Test
    public void usbStateChangesGiveTheirStatusAndRefusedPermissionCode1() {
        new AppHookProxy().onCreate(app);
        IndexKt.setUsbStateListenerByJs(collect);
        device = UsbDevices.make("/dev/bus/usb/001/003", "CH34X0001");
        UsbDevices.attach(app, device);
        permission(device, true);
        permission(device, false);
        UsbDevices.detach(app, device);

        // Status and code pairs in order: attach gives 20, granted permission gives 30 with code
        // 0, refused permission gives 30 with code 1, and detach gives 10.
        int[][] expected = {{20, 0}, {30, 0}, {30, 1}, {10, 0}};
        assertEquals(expected.length, results.size());
        for (int i = 0; i < expected.length; i++) {
            SetUsbStateListenerRes res = (SetUsbStateListenerRes) results.get(i);
            assertEquals(expected[i][0], res.getStatus());
            assertEquals(expected[i][1], res.getCode());
            assertEquals(device, res.getDevice());
        }
    }

    @Test
    public void chunksWithinTimeoutComeBackAsOneResponse() throws Exception {
        openDevice();
        // Robolectric's main-looper clock stands still until idleFor moves it, so however long the
        // real reads take, both chunks fall inside the 500 ms window.
        IndexKt.registerDataCallbackByJs(device, 500, collect);
        // dcResStr holds the hex of everything read so far: after bytes 01 02 it is 0102, and
        // after AB it is 0102AB.
        write("0102", 1, 2);
        write("0102AB", 0xab);
        // Moving the clock 500 ms lets the timeout fire and deliver the joined string as one
        // response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, results.size());
        RegisterDataCallbackRes res = (RegisterDataCallbackRes) results.get(0);
        assertEquals(0, res.getCode());
        assertEquals("0102AB", res.getData());
    }

    @Test
    public void chunksFartherApartThanTimeoutComeBackAsTwoResponses() throws Exception {
        openDevice();
        List<Object> data = new ArrayList<>();
        IndexKt.registerDataCallback(device, 500, res -> { data.add(res.getData()); return Unit.INSTANCE; });
        write("01", 1);
        // 501 ms is past the 500 ms timeout, so 01 is delivered alone; the next write then expects
        // dcResStr to begin again as FF.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        write("FF", 0xff);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));

        assertEquals(List.of("01", "FF"), data);
    }

    private void permission(UsbDevice device, boolean granted) {
        // The driver takes the device and the granted flag from these two extras.
        UsbDevices.broadcast(app, new Intent(WCHUARTManager.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** A pty pair: the device's node is one end, the test writes to the other. */
    private void openDevice() throws Exception {
        dir = Files.createTempDirectory("ch34x").toFile();
        File node = new File(dir, "a"), end = new File(dir, "b");
        // Makes node and end the two sides of a raw pty pair with echo off, so bytes written to
        // end are read unchanged from node.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + node, "pty,raw,echo=0,link=" + end).start();
        // Polls up to 100 × 50 ms = 5 s for socat to create both links.
        for (int i = 0; i < 100 && !(node.exists() && end.exists()); i++) Thread.sleep(50);
        other = new FileOutputStream(end);
        new AppHookProxy().onCreate(app);
        // The device name is the pty path, which the driver opens to read data.
        device = UsbDevices.make(node.getPath(), "CH34X0001");
    }

    /** Writes a chunk to the pty's other end and waits until the plug-in has read it. */
    private void write(String expected, int... bytes) throws Exception {
        for (int b : bytes) other.write(b);
        other.flush();
        // Polls up to 100 × 20 ms = 2 s until the reader thread has turned the bytes into the
        // expected string, so the next write does not race the background read.
        for (int i = 0; i < 100 && !IndexKt.getDcResStr().equals(expected); i++) Thread.sleep(20);
        assertEquals(expected, IndexKt.getDcResStr());
    }
}
