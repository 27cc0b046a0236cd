/*
 * Tests the serialport module against a pseudo-terminal pair that socat creates for each test: the
 * module opens end a, and the test reads and writes end b. setUp starts socat, waits for both
 * links, opens b and builds a fresh module. tearDown closes the module and b, stops socat and
 * removes the temporary folder. Every answer is collected by Cb, a queue the module's callback
 * fills, and the test waits up to 3 s for the next item. Answers that arrive on other threads can
 * therefore be checked in the order they came.
 */
package cn.jallelin.serialportlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The module as the host calls it, against a socat pty pair: the module opens a, the test answers on b. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    static class Cb implements JSCallback {
        /**
         * A blocking queue is used because callbacks may arrive on the module's reading thread.
         * poll with a timeout returns null when nothing came, so a missing answer shows up as
         * null.
         */
        final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        public void invoke(Object data) { got.add((JSONObject) data); }
        public void invokeAndKeepAlive(Object data) { got.add((JSONObject) data); }
        JSONObject next() throws InterruptedException { return got.poll(3, TimeUnit.SECONDS); }
    }

    private File dir;
    private Process socat;
    private RandomAccessFile b;
    private FileInputStream bIn;
    private serialport module;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("serial").toFile();
        // raw,echo=0 passes bytes through unchanged and does not echo them back to the writer.
        // link= gives the two ends the fixed names a and b inside the temporary folder.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b").start();
        // This waits up to 100 × 20 ms = 2 s for socat to create both links, and goes on
        // regardless after that.
        for (int i = 0; i < 100 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) Thread.sleep(20);
        b = new RandomAccessFile(new File(dir, "b"), "rw");
        // RandomAccessFile has no available(). A stream over the same descriptor lets readB poll
        // without blocking.
        bIn = new FileInputStream(b.getFD());
        module = newModule();
    }

    @After
    public void tearDown() throws Exception {
        // The module is closed before socat stops, so its port is shut while the pty still exists.
        module.close();
        b.close();
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
        // The folder can only be deleted once its links are gone.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    private serialport newModule() {
        serialport m = new serialport();
        m.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return m;
    }

    /**
     * A fresh Cb receives the call's answer, and the result is that answer, or null after 3 s.
     */
    private static JSONObject call(Consumer<JSCallback> method) throws InterruptedException {
        Cb cb = new Cb();
        method.accept(cb);
        return cb.next();
    }

    private JSONObject open(serialport m, String path) throws InterruptedException {
        JSONObject option = new JSONObject();
        option.put("path", path);
        // Every test opens at 115200 baud.
        option.put("baudRate", 115200);
        return call(cb -> m.open(option, cb));
    }

    private JSONObject send(String... sends) throws InterruptedException {
        JSONObject option = new JSONObject();
        option.put("sends", Arrays.asList(sends));
        return call(cb -> module.send(option, cb));
    }

    /** Reads n bytes on b, waiting at most 3 s. */
    private byte[] readB(int n) throws Exception {
        byte[] buf = new byte[n];
        int got = 0;
        // 150 tries with 20 ms sleeps is about 3 s. Partial reads accumulate, and when time runs
        // out fewer than n bytes come back, so the assertion shows what actually arrived.
        for (int i = 0; i < 150 && got < n; i++) {
            if (bIn.available() > 0) got += bIn.read(buf, got, n - got);
            else Thread.sleep(20);
        }
        return Arrays.copyOf(buf, got);
    }

    @Test
    public void openReportsTheDeviceName() throws Exception {
        // The expected message holds only the file's name, not its full path.
        assertEquals("{\"msg\":\"a打开成功\",\"status\":true}", open(module, dir + "/a").toString());
    }

    @Test
    public void openFailsOnAMissingPathOrADirectory() throws Exception {
        assertEquals("{\"msg\":\"missing打开失败\",\"status\":false}", open(module, dir + "/missing").toString());
        // The second attempt uses a fresh module, and its message again carries the path's last
        // element, here the temporary folder's name.
        assertEquals(dir.getName() + "打开失败", open(newModule(), dir.getPath()).getString("msg"));
    }

    @Test
    public void getStatusBeforeAndAfterOpen() throws Exception {
        assertEquals("请先初始化串口：调用open", call(module::getStatus).getString("msg"));
        open(module, dir + "/a");
        assertEquals("{\"msg\":\"串口已开启\",\"status\":true}", call(module::getStatus).toString());
    }

    @Test
    public void addListenerGetsAReceivedPacket() throws Exception {
        open(module, dir + "/a");
        Cb cb = new Cb();
        // Plain addListener also gets the packet: the raw bytes under "bytes" and their count
        // under "size".
        module.addListener(cb);
        b.write(new byte[]{0x41, 0x42, 0x43});
        JSONObject r = cb.next();
        assertEquals(true, r.get("status"));
        assertArrayEquals(new byte[]{0x41, 0x42, 0x43}, (byte[]) r.get("bytes"));
        assertEquals(3, r.getIntValue("size"));
    }

    @Test
    public void eachReceivedPacketWritesTheNextCommand() throws Exception {
        open(module, dir + "/a");
        Cb cb = new Cb();
        module.addListenerAndKeepAlive(cb);
        // send answers before any reply comes back and writes only the first command. Each packet
        // received on a then triggers the next command: 0102 goes out first, and 0a0b only after
        // 0xAA has arrived.
        assertEquals("发送成功", send("0102", "0a0b").getString("msg"));
        assertArrayEquals(new byte[]{1, 2}, readB(2));
        b.write(new byte[]{(byte) 0xAA});
        assertArrayEquals(new byte[]{(byte) 0xAA}, (byte[]) cb.next().get("bytes"));
        assertArrayEquals(new byte[]{0x0a, 0x0b}, readB(2));
        b.write(new byte[]{(byte) 0xBB});
        assertArrayEquals(new byte[]{(byte) 0xBB}, (byte[]) cb.next().get("bytes"));
    }

    @Test
    public void sendRefusesWithoutOpenPortListenerOrCommands() throws Exception {
        // The refusals come in this order: port not open, then no listener, then an empty command
        // list.
        assertEquals("串口未打开", send("01").getString("msg"));
        open(module, dir + "/a");
        assertEquals("请设置数据接收回调addListener", send("01").getString("msg"));
        module.addListenerAndKeepAlive(new Cb());
        assertEquals("{\"msg\":\"串口指令不存在\",\"status\":false}", send().toString());
    }

    @Test
    public void removeListenerStopsPackets() throws Exception {
        open(module, dir + "/a");
        Cb cb = new Cb();
        module.addListenerAndKeepAlive(cb);
        assertEquals("删除成功", call(module::removeListener).getString("msg"));
        b.write(new byte[]{1});
        // Nothing arriving within 300 ms after the write shows the listener is gone.
        assertNull(cb.got.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeThenStatusSaysClosed() throws Exception {
        open(module, dir + "/a");
        module.close();
        assertEquals("{\"msg\":\"串口未开启\",\"status\":false}", call(module::getStatus).toString());
    }

    @Test
    public void showToastsTest() {
        // show() posts the toast to the main looper, and idle() runs it.
        module.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test", ShadowToast.getTextOfLatestToast());
    }
}
