/*
 * Drives the serial module the way a Weex host would, inside a Robolectric test run, with every
 * port setting taken from system properties. An open option is built from -Dport and whichever
 * integer line settings are given. The run then opens the port and registers a keep-alive listener
 * whose callback counts down a latch once per reply. It sends all hex commands as one list and
 * waits up to five seconds for as many replies as there were commands. Last it queries status,
 * removes the listener, closes, and queries status again. Every answer is printed through the same
 * callback wrapper.
 */
package cn.jallelin.serialportlibrary;

import android.app.Activity;

import cn.jallelin.serialportlibrary.utils.ChangeTool;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the serial port module: opens -Dport= (optional -DbaudRate= -Dparity= -DdataBits=
 * -DstopBit= -DflowCon=), keeps a listener, sends -Dsends=hex,hex,... and prints every reply, then
 * getStatus, removeListener, close, getStatus.
 * mvn -q test -Dtest=SerialPortExample -Dport=/tmp/ttyA -Dsends=0102,0304,0506
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortExample {
    /**
     * invoke and invokeAndKeepAlive behave the same. A byte[] under "bytes" is swapped, in a copy,
     * for its hex text, so {0x01, 0x02} prints as "0102". When got is non-null it counts down once
     * per call.
     */
    private static JSCallback print(String name, CountDownLatch got) {
        return new JSCallback() {
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            public void invokeAndKeepAlive(Object data) {
                JSONObject o = new JSONObject((JSONObject) data);
                if (o.get("bytes") instanceof byte[]) o.put("bytes", ChangeTool.bytesToHexString((byte[]) o.get("bytes")));
                System.out.println(name + ": " + o);
                if (got != null) got.countDown();
            }
        };
    }

    @Test
    public void run() throws Exception {
        serialport module = new serialport();
        // The module needs a page instance tied to a live Activity before any call, so Robolectric
        // builds one and sets it up.
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject option = new JSONObject();
        option.put("path", System.getProperty("port"));
        for (String k : new String[]{"baudRate", "parity", "dataBits", "stopBit", "flowCon"}) {
            // Absent properties are left out, so the module keeps its own defaults. A non-numeric
            // value throws NumberFormatException and ends the run.
            if (System.getProperty(k) != null) option.put(k, Integer.parseInt(System.getProperty(k)));
        }
        module.open(option, print("open", null));
        String sends = System.getProperty("sends", "");
        // An empty -Dsends gives no commands rather than one empty string. The latch then starts
        // at zero and the await below returns at once.
        List<String> list = sends.isEmpty() ? Collections.emptyList() : Arrays.asList(sends.split(","));
        CountDownLatch replies = new CountDownLatch(list.size());
        // The listener is registered after open and before send, because send refuses to run
        // without one (SerialPortTest checks this).
        module.addListenerAndKeepAlive(print("received", replies));
        JSONObject send = new JSONObject();
        send.put("sends", list);
        module.send(send, print("send", null));
        // The printed count is the number of missing replies: three sends and one reply print
        // "replies missing: 2".
        if (!replies.await(5, TimeUnit.SECONDS)) System.out.println("replies missing: " + replies.getCount());
        module.getStatus(print("getStatus", null));
        module.removeListener(print("removeListener", null));
        module.close();
        module.getStatus(print("getStatus", null));
    }
}
