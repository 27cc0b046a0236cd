/*
 * Runs the USB camera component by hand under Robolectric, doing the host page's part. run()
 * builds the activity, grants the permissions, creates the component and its view, and attaches a
 * made-up camera. It then splits -Dcalls on ';' and hands each name, with its optional JSON
 * argument, to dispatch, letting the main looper run in real time between calls. dispatch finds
 * the target by annotation through reflection. Printer prints callback results and shortens any
 * base64 image. The instance's fireEvent prints events and probes recorded videos with ffprobe.
 * Every step goes through run(long), so work posted to the main thread and timed work both make
 * progress.
 */
package com.sylelix.usb.camera.pusher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import examples.UsbDevices;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for UsbCameraComponent: an Activity, a page instance, the component and its view,
 * a layout pass, the permissions granted and a camera attached; then the JS calls of -Dcalls
 * ("name" or "name {json}", separated by ';'), each followed by -Dpause seconds of the main looper
 * running in real time. Callback results and events are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraExample {
    @Test
    public void run() throws Exception {
        // This default list of calls is used when -Dcalls is absent.
        String calls = System.getProperty("calls", "getSupportedSize;openPreview;capture");
        // -Dpause is in seconds and may be fractional: "0.5" gives 500 ms.
        long pauseMs = (long) (Double.parseDouble(System.getProperty("pause", "2")) * 1000);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The permissions are granted before the component is created, so its check at creation
        // already finds them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // For onRecording events, data must hold a map under "data" with a "path" entry; that path
        // is handed to ffprobe.
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + type + " " + JSON.toJSONString(data));
                if (type.equals("onRecording")) {
                    ffprobe(((Map<?, ?>) data.get("data")).get("path").toString());
                }
            }
        };
        UsbCameraComponent component = new UsbCameraComponent(instance, null, new BasicComponentData("camera"));
        component.createView();
        activity.setContentView(component.getHostView());
        // run(0) still idles the looper once, because the do-while body runs before the time
        // check. That lets the layout pass finish before the camera arrives.
        run(0);
        UsbDevice camera = UsbDevices.make("/dev/bus/usb/001/002", "CAM0001");
        // attach puts the device into UsbManager's list and broadcasts ACTION_USB_DEVICE_ATTACHED.
        // The pause that follows gives the component time to connect.
        UsbDevices.attach(activity, camera);
        run(pauseMs);
        for (String call : calls.split(";")) {
            // Splitting on only the first space keeps a JSON argument whole even when it contains
            // spaces. For example, "setSize {\"width\": 640}" gives the name "setSize" and the
            // rest as the argument.
            String[] parts = call.trim().split(" ", 2);
            JSONObject arg = parts.length > 1 ? JSON.parseObject(parts[1]) : null;
            System.out.println("call " + call.trim());
            dispatch(component, parts[0], arg);
            run(pauseMs);
        }
        // After destroy, the looper runs another 500 ms so work posted during teardown completes
        // before the activity is destroyed.
        component.destroy();
        run(500);
        controller.destroy();
    }

    /** As the host does: a @UniComponentProp setter by its name, else the @UniJSMethod of that name. */
    private static void dispatch(UsbCameraComponent component, String name, JSONObject arg) throws Exception {
        // Props are checked before JS methods, so a name that matches both goes to the prop
        // setter. The setter gets the JSON alone. The view's rotation is printed afterwards so the
        // effect of a rotation setting can be seen.
        for (Method m : UsbCameraComponent.class.getMethods()) {
            UniComponentProp prop = m.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                m.invoke(component, arg);
                System.out.println("camera_view rotation " + component.getHostView().findViewById(R.id.camera_view).getRotation());
                return;
            }
        }
        for (Method m : UsbCameraComponent.class.getMethods()) {
            if (m.isAnnotationPresent(UniJSMethod.class) && m.getName().equals(name)) {
                // Parameters are filled by type: each UniJSCallback slot gets a Printer named
                // after the call, and every other slot gets the parsed JSON (null when none was
                // given). For setSize(JSONObject, UniJSCallback) the arguments are {arg,
                // Printer("setSize")}.
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? new Printer(name) : arg;
                }
                m.invoke(component, args);
                return;
            }
        }
        // An unknown name is only printed, and the remaining calls still run.
        System.out.println("no such method " + name);
    }

    /** Runs the main looper for ms of real time. */
    private static void run(long ms) throws InterruptedException {
        // Each pass advances the main looper's clock by 20 ms and sleeps 20 ms of real time.
        // Looper time therefore stays about in step with the wall clock, and background threads
        // get real time to work. A 2000 ms pause takes about 100 passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Shows what ffprobe reads in the video (Robolectric deletes the app's folders at the end). */
    private static void ffprobe(String path) {
        try {
            // ffprobe must be on the PATH. Its errors are merged into its output, and the output
            // is read before waitFor so the process cannot stall on a full pipe. Any failure, such
            // as a missing binary, is printed and the run goes on.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,nb_frames:format=duration",
                    "-of", "compact", path).redirectErrorStream(true).start();
            System.out.print("ffprobe: " + new String(p.getInputStream().readAllBytes()));
            p.waitFor(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("ffprobe failed: " + e);
        }
    }

    /**
     * A JS callback that prints each result under the name of the call that produced it.
     */
    static class Printer implements UniJSCallback {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // JSON.toJSON turns whatever the component passed, a map or a bean, into a JSONObject
            // so its "data" can be read.
            JSONObject json = (JSONObject) JSON.toJSON(data);
            JSONObject d = json.getJSONObject("data");
            String base64 = d == null ? null : d.getString("base64");
            if (base64 != null) {
                // The MIME decoder skips line separators, so base64 text that was wrapped into
                // lines still decodes.
                byte[] jpeg = Base64.getMimeDecoder().decode(base64);
                boolean isJpeg = jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8;
                // The long text is replaced by a summary: its length, its first 24 characters, the
                // decoded size and whether the bytes start like a JPEG.
                d.put("base64", base64.length() + " chars: " + base64.substring(0, 24) + "... decodes to " + jpeg.length
                        + " bytes, " + (isJpeg ? "a JPEG (FF D8)" : "not a JPEG"));
            }
            System.out.println("callback " + name + " " + json.toJSONString());
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }
}
