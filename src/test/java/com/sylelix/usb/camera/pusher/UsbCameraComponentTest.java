/*
 * Tests the USB camera component as the host would drive it under Robolectric. create() builds the
 * activity, optionally grants permissions and registers the device before the component exists,
 * and records each fired event's type and data in two parallel lists. call() passes a one-shot
 * callback and asserts that the answer arrived before the method returned. The push tests start a
 * local nginx RTMP server on a free port and let the main looper and real time run. They then
 * check the status, stop and error events, and what ffprobe reads from the recorded FLV. tearDown
 * destroys the component unless the test already did.
 */
package com.sylelix.usb.camera.pusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.sylelix.usb.camera.pusher.utils.FileUtil;
import com.sylelix.usb.camera.pusher.utils.WeexSourcePath;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import examples.UsbDevices;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraComponentTest {
    /**
     * create(true, …) grants all four permissions together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * The two lists run in parallel and in firing order: the type at index i in events matches the
     * data at index i in eventData.
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> eventData = new ArrayList<>();
    private ActivityController<Activity> controller;
    private UsbCameraComponent camera;
    /**
     * Every test uses this one device, whose serial "CAM0001" the assertions check.
     */
    private UsbDevice device = UsbDevices.make("/dev/bus/usb/001/002", "CAM0001");

    /** The host's part: activity, page instance, component and view, one layout pass. */
    private void create(boolean granted, boolean attached) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        // Permissions and the device are set before the component is created, so creation sees
        // them. An attached device is already in UsbManager's list without any broadcast.
        if (granted) shadowOf(controller.get().getApplication()).grantPermissions(PERMISSIONS);
        if (attached) shadowOf(controller.get().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        WXSDKInstance instance = new WXSDKInstance(controller.get()) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                events.add(type);
                // The data is converted to a JSONObject so nested fields can be read.
                eventData.add((JSONObject) JSON.toJSON(data));
            }
        };
        camera = new UsbCameraComponent(instance, null, new BasicComponentData("camera"));
        camera.createView();
        controller.get().setContentView(camera.getHostView());
        // idle() runs the layout and set-up work the component posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the first event of that type counts. When there is none, the assertion fails and lists
     * every type that was seen. The result is the event's "data" object.
     */
    private JSONObject event(String type) {
        int i = events.indexOf(type);
        assertTrue(type + " in " + events, i >= 0);
        return eventData.get(i).getJSONObject("data");
    }

    /**
     * A one-element array lets the callback hand its answer out of the lambda.
     */
    private static JSONObject call(Consumer<UniJSCallback> method) {
        JSONObject[] result = new JSONObject[1];
        method.accept(new UniJSCallback() {
            public void invoke(Object data) { result[0] = (JSONObject) data; }
            public void invokeAndKeepAlive(Object data) { invoke(data); }
        });
        assertNotNull(result[0]);
        return result[0];
    }

    private static void assertRefused(String msg, JSONObject result) {
        // Any nonzero code counts as a refusal.
        assertTrue(result.getIntValue("code") != 0);
        assertEquals(msg, result.getString("msg"));
    }

    @After
    public void tearDown() {
        // camera is null when the test destroyed it itself, so it is not destroyed twice.
        if (camera != null) camera.destroy();
        controller.destroy();
    }

    @Test
    public void createdGrantedSetsUpCameraAndUsb() {
        create(true, true);
        assertTrue(camera.getHostView().findViewById(R.id.ra_window).findViewById(R.id.camera_view) instanceof UVCCameraTextureView);
        assertEquals("CAM0001", event("onAttach").getJSONObject("device").getString("serialNumber"));
        // A device that is present at creation gives exactly one onConnect.
        assertEquals(events.toString(), 1, events.stream().filter("onConnect"::equals).count());
    }

    @Test
    public void notGrantedAsksThenSetsUpOnAnswer() {
        create(false, true);
        // Without permissions, the component asks with request code 100 and fires nothing until
        // the answer comes.
        assertEquals(100, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertTrue(events.isEmpty());
        // All four results are 0, which is PERMISSION_GRANTED. In this path the asserted event is
        // "on-attach", while a grant at creation gives "onAttach".
        camera.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0, 0});
        assertEquals("CAM0001", event("on-attach").getJSONObject("device").getString("serialNumber"));
    }

    @Test
    public void attachConnectDetachDisconnect() {
        create(true, false);
        UsbDevices.attach(controller.get(), device);
        // The attach broadcast brings onAttach with a list of one device and onConnect naming the
        // device's node.
        assertEquals(1, event("onAttach").getJSONArray("deviceList").size());
        assertEquals("/dev/bus/usb/001/002", event("onConnect").getJSONObject("usbControlBlock").getString("deviceName"));
        UsbDevices.detach(controller.get(), device);
        assertEquals("CAM0001", event("onDisconnect").getJSONObject("device").getString("serialNumber"));
        // After detach the asserted event is "on-dettach" with an empty list, and attaching again
        // gives a second onConnect.
        assertEquals(0, event("on-dettach").getJSONArray("deviceList").size());
        UsbDevices.attach(controller.get(), device);
        assertEquals(events.toString(), 2, events.stream().filter("onConnect"::equals).count());
    }

    @Test
    public void sizesAndTheirRefusals() {
        create(true, true);
        JSONObject sizes = call(camera::getSupportedSize);
        // 640×480 is in the list and 1280×720 is accepted. 1280×721 and a missing height are each
        // refused with their own message.
        assertTrue(sizes.getJSONObject("data").getJSONArray("list").contains(JSON.parseObject("{\"width\":640,\"height\":480}")));
        assertEquals(0, call(cb -> camera.setSize(JSON.parseObject("{\"width\":1280,\"height\":720}"), cb)).getIntValue("code"));
        assertRefused("不支持的分辨率", call(cb -> camera.setSize(JSON.parseObject("{\"width\":1280,\"height\":721}"), cb)));
        assertRefused("height必传", call(cb -> camera.setSize(JSON.parseObject("{\"width\":640}"), cb)));
        assertEquals(0, call(cb -> camera.setPowerlineFrequency(JSON.parseObject("{\"value\":50}"), cb)).getIntValue("code"));
    }

    @Test
    public void previewAndItsRefusals() {
        create(true, true);
        // stopPreview and capture are refused before openPreview, and a second openPreview is
        // refused too.
        assertRefused("请先开启预览", call(camera::stopPreview));
        assertRefused("请先开启预览", call(camera::capture));
        assertEquals(0, call(camera::openPreview).getIntValue("code"));
        assertRefused("已经开启预览，请不要重复预览", call(camera::openPreview));
        assertEquals(0, call(camera::stopPreview).getIntValue("code"));
        assertRefused("暂不支持", call(cb -> camera.changeCamera(new JSONObject(), cb)));
        // The view leaves its window and comes back (its surface goes and is made anew): the preview shows again.
        call(camera::openPreview);
        controller.get().setContentView(new View(controller.get()));
        controller.get().setContentView(camera.getHostView());
        assertNotNull(camera.getHostView().findViewById(R.id.camera_view).getBackground());
    }

    @Test
    public void captureJpegFileAndBase64() throws Exception {
        create(true, true);
        assertEquals(0, call(camera::openPreview).getIntValue("code"));
        // The file lands under the default image folder, and its first two bytes FF D8 mark a
        // JPEG.
        String path = call(camera::capture).getJSONObject("data").getString("filePath");
        assertTrue(path.startsWith(FileUtil.getDefaultImagePath()));
        try (FileInputStream in = new FileInputStream(path)) {
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, in.readNBytes(2));
        }
        String base64 = call(camera::captureBase64).getJSONObject("data").getString("base64");
        // Only the first two decoded bytes are compared.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Base64.getMimeDecoder().decode(base64), 2));
    }

    @Test
    public void recordReportsVideo() throws Exception {
        create(true, true);
        assertEquals(0, call(camera::openPreview).getIntValue("code"));
        assertEquals(0, call(camera::startRecord).getIntValue("code"));
        // Recording runs 1.5 s of real time. Afterwards the looper runs 300 ms so the onRecording
        // event posted after stop is delivered.
        Thread.sleep(1500);
        assertEquals(0, call(camera::stopRecord).getIntValue("code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("h264,640", probe(event("onRecording").getString("path")));
    }

    /** What ffprobe reads of a video's picture: codec and width. */
    private static String probe(String path) throws Exception {
        // -select_streams v keeps video streams only, and csv=p=0 prints bare values, so the
        // output reads like "h264,640".
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_name,width",
                "-of", "csv=p=0", path).start();
        // The exit must come within 10 s, and the output is read after that.
        assertTrue(probe.waitFor(10, TimeUnit.SECONDS));
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    /** An RTMP server on loopback (Debian's nginx with its rtmp module) that records each stream as rec/NAME.flv. */
    private static Process rtmpServer(File dir, int port) throws Exception {
        File rec = new File(dir, "rec");
        rec.mkdir();
        // Other users may enter dir and write into rec.
        dir.setExecutable(true, false);
        rec.setWritable(true, false);
        File conf = new File(dir, "nginx.conf");
        // The config loads the rtmp module and keeps nginx in the foreground, so this Process is
        // the server itself. The pid file and error log stay out of system paths. The server
        // listens on loopback only, at the given port, and records every stream in rec under its
        // stream name.
        Files.writeString(conf.toPath(), "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so; daemon off; pid " + dir + "/nginx.pid;"
                + " error_log stderr; events {} rtmp { server { listen 127.0.0.1:" + port + ";"
                + " application live { live on; record all; record_path " + rec + "; } } }");
        Process nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // This polls up to 50 × 100 ms = 5 s until the port accepts a connection and returns at
        // the first success. Otherwise it stops nginx and throws.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return nginx;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        nginx.destroy();
        throw new IOException("no RTMP server on port " + port);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, which is released as the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Each event of that type's data: the pusher's statuses, or its errors. */
    private List<Object> all(String type, String key) {
        // For every event of that type, this collects the value under key in its data, or the data
        // itself when it is not an object. onPusherStop with key null therefore yields its plain
        // message.
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).equals(type)) {
                Object data = eventData.get(i).get("data");
                found.add(data instanceof JSONObject ? ((JSONObject) data).get(key) : data);
            }
        }
        return found;
    }

    /**
     * Pushes for a while to a server on loopback, with type 1 (direct) or 2 (through an .h264 file and ffmpeg), and
     * returns what ffprobe reads of the stream the server received.
     */
    private String push(int type, boolean destroy) throws Exception {
        File dir = Files.createTempDirectory("rtmp").toFile();
        int port = freePort();
        Process nginx = rtmpServer(dir, port);
        try {
            create(true, true);
            call(camera::openPreview);
            camera.startPusher(JSON.parseObject("{\"url\":\"rtmp://127.0.0.1:" + port + "/live/s\",\"type\":" + type + ",\"voiceClose\":false}"));
            // Two seconds of looper time go to connecting. The loop then waits up to 50 × 100 ms
            // of real and looper time for all three statuses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (int i = 0; i < 50 && all("onPusherConnect", "status").size() < 3; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            if (type == 2) {
                // Type 2 leaves exactly one non-empty .h264 file in the temp folder.
                File[] h264 = new File(FileUtil.getDefaultTmpPath()).listFiles((d, name) -> name.endsWith(".h264"));
                assertEquals(1, h264.length);
                assertTrue(h264[0].length() > 0);
                // With the mic on, the file still holds the camera's video alone (the stand-in keeps that in its cache).
                byte[] written = Files.readAllBytes(h264[0].toPath());
                byte[] video = Files.readAllBytes(new File(controller.get().getCacheDir(), "recording.h264").toPath());
                assertArrayEquals(written, Arrays.copyOf(video, written.length));
            }
            // The push goes on for 1.5 s more before it is ended.
            Thread.sleep(1500);
            if (destroy) {
                camera.destroy();
                // With camera null, tearDown skips a second destroy.
                camera = null;
            } else {
                camera.stopPusher();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Each ffmpeg child of this JVM gets up to 5 s to exit, so the server's recording is
            // complete before it is probed.
            for (ProcessHandle p : ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("ffmpeg")).toList()) {
                p.onExit().get(5, TimeUnit.SECONDS);
            }
            // Statuses 1, 2 and 3 each come exactly once, with one stop event and no errors, and
            // the temp folder is gone once the push ends.
            assertEquals(Arrays.asList(1, 2, 3), all("onPusherConnect", "status"));
            assertEquals(Arrays.asList("停止推流"), all("onPusherStop", null));
            assertEquals(Arrays.asList(), all("onPusherError", "message"));
            assertFalse(new File(WeexSourcePath.packagePath, WeexSourcePath.tmpDir).exists());
            // The recording is named after the stream name s in the URL.
            return probe(dir + "/rec/s.flv");
        } finally {
            // The server is stopped even when an assertion fails.
            nginx.destroy();
            nginx.waitFor();
        }
    }

    @Test
    public void pushDirectReachesServer() throws Exception {
        assertEquals("h264,640", push(1, false));
    }

    @Test
    public void destroyWhilePushingEndsThePush() throws Exception {
        assertEquals("h264,640", push(1, true));
    }

    @Test
    public void pushThroughH264FileAndFfmpeg() throws Exception {
        // The component's ffmpeg command gives no codec, so ffmpeg encodes anew with FLV's default.
        assertEquals("flv1,640", push(2, false));
    }

    @Test
    public void pushRefusals() throws Exception {
        create(true, true);
        // Each step produces one onPusherError, matched in order by the list below. A push before
        // preview comes first, then a stop with no push running, then an empty URL, then a free
        // port where nobody listens. Only status 1 is reported for that failed connection.
        camera.startPusher(JSON.parseObject("{\"url\":\"rtmp://127.0.0.1/live/s\",\"type\":1}"));
        camera.stopPusher();
        call(camera::openPreview);
        camera.startPusher(JSON.parseObject("{\"url\":\"\",\"type\":1}"));
        camera.startPusher(JSON.parseObject("{\"url\":\"rtmp://127.0.0.1:" + freePort() + "/live/s\",\"type\":1}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("摄像头未开启预览", "暂未开启推流", "推流地址不能为空", "连接失败"), all("onPusherError", "message"));
        assertEquals(Arrays.asList(1), all("onPusherConnect", "status"));
    }

    @Test
    public void closeOpenRotateDestroy() {
        create(true, true);
        // close and open both succeed. A rotation of 90 in setConfig turns the camera view by 90
        // degrees, and destroy fires onDestroy.
        assertEquals(0, call(camera::close).getIntValue("code"));
        assertEquals(0, call(camera::open).getIntValue("code"));
        camera.setConfig(JSON.parseObject("{\"rotation\":90}"));
        assertEquals(90f, camera.getHostView().findViewById(R.id.camera_view).getRotation(), 0f);
        camera.destroy();
        camera = null;
        assertTrue(events.contains("onDestroy"));
    }
}
