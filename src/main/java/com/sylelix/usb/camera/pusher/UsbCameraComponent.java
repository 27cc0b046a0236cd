/*
 * Embeds a USB (UVC) camera preview in a uni-app/Weex page and gives JavaScript control over
 * preview, photos, recording and RTMP pushing. Creating the host view inflates the layout and
 * waits for the first global layout, then checks runtime permissions and builds the
 * UVCCameraHelper; its device listener reports attach, detach, connect and disconnect as events.
 * Methods that take a callback answer with a ResultJsonObject success or failure object. Device
 * and pusher status go out through fireResultEvent, each under a camelCase and a hyphenated name.
 * startPusher sets the mode flags and connects PusherHelper; its onConnect calls recordVideo,
 * which starts recording and sends encoded buffers to PusherHelper or to an .h264 file that ffmpeg
 * pushes.
 */
package com.sylelix.usb.camera.pusher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.sylelix.usb.camera.pusher.rtmp.ConstantUtils;
import com.sylelix.usb.camera.pusher.rtmp.PusherHelper;
import com.sylelix.usb.camera.pusher.rtmp.PusherListener;
import com.sylelix.usb.camera.pusher.utils.ErrorEnum;
import com.sylelix.usb.camera.pusher.utils.FileStreamUtils;
import com.sylelix.usb.camera.pusher.utils.FileUtil;
import com.sylelix.usb.camera.pusher.utils.LevenException;
import com.sylelix.usb.camera.pusher.utils.LogUtils;
import com.sylelix.usb.camera.pusher.utils.ResultJsonObject;
import com.sylelix.usb.camera.pusher.utils.TestUtils;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用注意：所有异步方法，回调都放在最后一个参数
 */
public class UsbCameraComponent extends WXComponent<View> implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Log tag passed to LogUtils and Log in every debug line of this component.
     */
    private String TAG = UsbCameraComponent.class.getSimpleName();

    /**
     * Request code sent with requestPermissions; onRequestPermissionsResult only acts on results
     * that carry this code.
     */
    private final static int ACTION_PERMISSION_CODE = 100;
    /**
     * Runtime permissions that must all be granted before the USB camera module is built;
     * checkPermissions fails on the first one that is denied.
     */
    private static final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    private Activity activity;
    private UVCCameraHelper mCameraHelper;
    private CameraViewInterface mUVCCameraView;
    /**
     * Static, so one preview flag is shared by every instance of this component in the process.
     * The surface callbacks and the openPreview and stopPreview methods read and flip it, and
     * capture, recording and pushing refuse to run while it is false.
     */
    private static boolean isPreview = false;
    /**
     * Set on the first attach so that camera permission is requested only once; a detach clears it
     * so the next attach asks again.
     */
    private boolean isRequest;
    private Context context;
    private android.view.View mTextureView;
    /**
     * The FrameLayout returned as the host view; the inflated layout is added to it, and its tree
     * observer supplies the one-shot layout signal.
     */
    private FrameLayout containerView;//原生view的容器
    /**
     * Direct RTMP mode: when set, encoded video and audio buffers go to PusherHelper. startPusher
     * sets it for every type except 2.
     */
    private boolean isPusher = false;//是否推流
    /**
     * File mode: when set, encoded video goes into an .h264 file that ffmpeg then pushes.
     * startPusher sets it instead of isPusher when type is 2.
     */
    private boolean isCreateH264 = false;//是否生成h264；
    /**
     * Starts true and changes only when startPusher receives a voiceClose key; recordVideo copies
     * it into RecordParams.
     */
    private boolean isCloseVoice = true;//默认关闭mic的声音
    /**
     * Push target set by startPusher. It is used both by PusherHelper.connect and as the ffmpeg
     * output in file mode.
     */
    private String rtmpUrl;
    private long steamFileRtmpId;
    private UniJSCallback createH264Callback;
    /**
     * Created lazily by loadFFmpeg on the first file-mode push and reused after that. destroy and
     * the stop branch of recordVideo kill any command it is running.
     */
    private FFmpeg fFmpeg;
    /**
     * Set by recordVideo for each new recording, empty unless file mode is on; fileRtmp reads it
     * as the ffmpeg input.
     */
    private String h264Path;
    /**
     * Worker that loads ffmpeg or runs the file push. recordVideo starts it 500 ms after recording
     * begins and interrupts it on stop.
     */
    private Thread streamFileThread;

    public UsbCameraComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {//初始化原生view
        this.context = context;
        // The cast requires the Weex context to be an Activity; the Activity is needed later for
        // the permission request and for the USB monitor.
        this.activity = (Activity) context;
        //创建原生view，使用FrameLayout包裹
        containerView = new FrameLayout(context);
        // Inflating with containerView as root attaches the layout to the container and returns
        // the container itself, so the lookups that follow start from it.
        View view = View.inflate(context, R.layout.usb_camera, containerView);
        // camera_view is found inside ra_window; initUsbCameraModule later casts this view to
        // CameraViewInterface, so the layout must supply a view of that type.
        mTextureView = view.findViewById(R.id.ra_window).findViewById(R.id.camera_view);
        //插件的原生界面渲染后会执行OnGlobalLayoutListener监听
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return containerView;
    }

    @Override
    public void onGlobalLayout() {//监听界面渲染完成的通知，这样就可以在此处进行界面交互操作
        // The listener is removed first, so the permission check and the camera setup run once and
        // not on every later layout pass.
        containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (checkPermissions(permissions)) {
            initUsbCameraModule();
        } else {
            // When any permission is missing, setup waits for onRequestPermissionsResult to call
            // initUsbCameraModule.
            ActivityCompat.requestPermissions(activity, permissions, ACTION_PERMISSION_CODE);
        }
    }

    private boolean checkPermissions(String[] permissions) {
        // An empty or null list counts as granted.
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean hasPermission = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), p) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        return hasPermission;
    }

    /**
     * Wires the view, the helper and the USB monitor. It runs after permissions are in place,
     * either straight from onGlobalLayout or from the permission result.
     */
    private void initUsbCameraModule() {
        mUVCCameraView = (CameraViewInterface) mTextureView;
        // The callback is set before the USB monitor is registered, so a surface created later
        // still starts the preview.
        mUVCCameraView.setCallback(CameraViewInterfaceCallback);
        // The default preview size comes from ConstantUtils; setSize can change it later through
        // updateResolution.
        mCameraHelper = UVCCameraHelper.getInstance(1, 1.0F, 1, 1, 31, ConstantUtils.DEFAULT_PREVIEW_WIDTH, ConstantUtils.DEFAULT_PREVIEW_HEIGHT);
        //监听USB连接
        mCameraHelper.initUSBMonitor(activity, mUVCCameraView, listener);
        // An empty frame listener: raw preview frames are received and then dropped.
        mCameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] bytes) {
            }
        });
        // After registration, USB events reach the listener below: onAttachDev, onConnectDev and
        // the rest.
        mCameraHelper.registerUSB();
    }


    /**
     * Binds the preview lifecycle to the surface: a new surface starts the preview and a destroyed
     * one stops it. Both paths keep isPreview in step, so later JS calls see the real state.
     */
    CameraViewInterface.Callback CameraViewInterfaceCallback = new CameraViewInterface.Callback() {
        @Override
        public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
            // Whether or not the camera is already open, the preview is started on this view.
            if (!isPreview && mCameraHelper.isCameraOpened()) {
                mCameraHelper.startPreview(mUVCCameraView);
                isPreview = true;
                LogUtils.d(TAG, "开启预览");
            } else if (!isPreview) {
                mCameraHelper.startPreview(mUVCCameraView);
                isPreview = true;
                LogUtils.d(TAG, "开启预览");
            }
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
            // The preview is stopped only when it is marked running, so a second destroy does
            // nothing.
            if (isPreview) {
                mCameraHelper.stopPreview();
                isPreview = false;
                LogUtils.d(TAG, "关闭预览");
            }
        }
    };


    /**
     * Turns USB monitor callbacks into page events. Each event carries the filtered device list
     * and the details of the device involved.
     */
    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
        @Override
        public void onAttachDev(UsbDevice device) {
            Map<String, Object> data = new HashMap<>();
            data.put("deviceList", getDeviceList());
            data.put("device", getDeviceDetail(device));
            // Each device event goes out twice, once camelCase and once hyphenated, so listeners
            // written in either style receive it.
            fireResultEvent("onAttach", data);
            fireResultEvent("on-attach", data);
            // request open permission
            if (!isRequest) {
                isRequest = true;
                if (mCameraHelper != null) {
                    // Asks for access to the first USB device, index 0; if it is granted,
                    // onConnectDev fires next.
                    mCameraHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Map<String, Object> data = new HashMap<>();
            data.put("deviceList", getDeviceList());
            data.put("device", getDeviceDetail(device));
            fireResultEvent("onDettach", data);
            fireResultEvent("on-dettach", data);
            // A camera plugged in again asks for permission again.
            isRequest = false;
        }

        @Override
        public void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Map<String, Object> data = new HashMap<>();
            data.put("deviceList", getDeviceList());
            data.put("device", getDeviceDetail(device));
            // Only connect events add the control block details, such as key, serial and USB
            // version.
            data.put("usbControlBlock", getUsbControlBlock(ctrlBlock));
            fireResultEvent("onConnect", data);
            fireResultEvent("on-connect", data);
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            Map<String, Object> data = new HashMap<>();
            // When building the device data throws, listeners still receive a disconnect event,
            // carrying only the exception message.
            try {
                data.put("deviceList", getDeviceList());
                data.put("device", getDeviceDetail(device));
                fireResultEvent("onDisconnect", data);
                fireResultEvent("on-disconnect", data);
            } catch (Exception e) {
                fireResultEvent("onDisconnect", e.getMessage());
                fireResultEvent("on-disconnect", e.getMessage());
            }
        }
    };


    //以事件形式发送回调结果
    protected void fireResultEvent(final String type, Object result) {
        // Every event, result or error, is sent from here. The finally block always fires one
        // event, and if building the payload throws, the exception message is sent instead. Off
        // the main thread the event is posted to the host view, and it is dropped when there is
        // no host view.
        Map finalResult = new HashMap();
        ResultJsonObject json = new ResultJsonObject();
        try {
            TestUtils.isTest();
            finalResult = json.returnEventData(result);
        } catch (Exception e) {//如果有异常，需要捕获并返回异常信息
            finalResult = json.returnEventData(e.getMessage());
        } finally {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                fireEvent(type, finalResult);
            } else {
                final View host = getHostView();
                if (host != null) {
                    final Map finalResult1 = finalResult;
                    host.post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent(type, finalResult1);
                        }
                    });
                }
            }
        }
    }

    /**
     * 设置预览size尺寸
     */
    @UniJSMethod
    public void setSize(JSONObject params, UniJSCallback cb) {
        // The same failure path serves every validation step: each throw below reaches the catch,
        // which answers with DEFAULT_ERROR and the message.
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // The keys are checked first because fastjson getIntValue returns 0 for a missing key,
            // which would otherwise come through as a size of 0.
            if (!params.containsKey("width")) {
                throw new Exception("width必传");
            }
            if (!params.containsKey("height")) {
                throw new Exception("height必传");
            }
            int width = params.getIntValue("width");
            int height = params.getIntValue("height");
            // The size must match one of the camera's reported preview sizes exactly. With no
            // helper the list is empty, so every request fails here as an unsupported resolution.
            boolean isSupportedSize = isSupportedSize(width, height);
            if (!isSupportedSize) {
                throw new Exception("不支持的分辨率");
            }
            if (mCameraHelper != null) {
                mCameraHelper.updateResolution(width, height);
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 设置频率
     */
    @UniJSMethod
    public void setPowerlineFrequency(JSONObject params, UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // Only presence is checked; the integer is passed to the helper unchanged.
            if (!params.containsKey("value")) {
                throw new Exception("value必传");
            }
            int value = params.getIntValue("value");
            if (mCameraHelper != null) {
                mCameraHelper.setPowerlineFrequency(value);
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 查询支持的size列表
     */
    @UniJSMethod
    public void getSupportedSize(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // Entries are width/height pairs in the order the helper returns them; the list is
            // empty when there is no helper or it reports no sizes.
            List<JSONObject> supportedSizeList = getSupportedSize();
            map.put("list", supportedSizeList);
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 切换摄像头
     */
    @UniJSMethod
    public void changeCamera(JSONObject params, UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            throw new LevenException("暂不支持");
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    @UniJSMethod
    public void openPreview(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // Fails when the preview is already marked running. The same static flag is also set
            // by the surface callback, so a preview started there counts.
            if (isPreview) {
                throw new Exception("已经开启预览，请不要重复预览");
            }
            if (mCameraHelper != null) {
                mCameraHelper.startPreview(mUVCCameraView);
                isPreview = true;
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    @UniJSMethod
    public void stopPreview(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // Fails unless the preview is marked running; this mirrors the check in openPreview.
            if (!isPreview) {
                throw new Exception("请先开启预览");
            }
            if (mCameraHelper != null) {
                mCameraHelper.stopPreview();
                isPreview = false;
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 拍照，返回图片路径
     */
    @UniJSMethod
    public void capture(UniJSCallback callback) {
        // resultData is filled inside the capture listener, so the success answer is sent later,
        // when the helper reports the saved file.
        ResultJsonObject resultJsonObject = new ResultJsonObject();
        Map resultData = new HashMap();
        try {
            TestUtils.isTest();
            if (!isPreview) {
                throw new Exception("请先开启预览");
            }
            if (mCameraHelper != null) {
                // The file is named by the current time in milliseconds, for example <image
                // dir>/12345.jpg, so each capture gets a new file.
                String path = FileUtil.getDefaultImagePath() + "/" + System.currentTimeMillis() + ".jpg";
                mCameraHelper.capturePicture(path, new AbstractUVCCameraHandler.OnCaptureListener() {
                    @Override
                    public void onCaptureResult(String path) {
                        // The path reported is the one the helper passes back, not the local one
                        // built above.
                        resultData.put("filePath", path);
                        JSONObject json = resultJsonObject.returnSuccess(resultData, "");
                        callback.invoke(json);
                    }
                });
            }
        } catch (Exception error) {
            JSONObject result = resultJsonObject.returnFailed(ErrorEnum.DEFAULT_ERROR, resultData, error.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * 拍照并编码成base64返回
     */
    @UniJSMethod
    public void captureBase64(UniJSCallback callback) {
        ResultJsonObject resultJsonObject = new ResultJsonObject();
        Map resultData = new HashMap();
        try {
            TestUtils.isTest();
            if (!isPreview) {
                throw new Exception("请先开启预览");
            }
            if (mCameraHelper != null) {
                // Unlike capture, no path is given; the image comes back as a base64 string in the
                // listener.
                mCameraHelper.captureBase64(new AbstractUVCCameraHandler.OnCaptureListener() {
                    @Override
                    public void onCaptureResult(String base64) {
                        resultData.put("base64", base64);
                        JSONObject json = resultJsonObject.returnSuccess(resultData, "");
                        callback.invoke(json);
                    }
                });
            }
        } catch (Exception error) {
            JSONObject result = resultJsonObject.returnFailed(ErrorEnum.DEFAULT_ERROR, resultData, error.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * 开始录制
     */
    @UniJSMethod
    public void startRecord(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            if (!isPreview) {
                throw new Exception("请先开启预览");
            }
            // recordVideo toggles, so calling this while a recording is running stops it instead.
            // With no push mode set, the file goes to the video directory and onRecording reports
            // its path.
            recordVideo();
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 停止录制视频
     */
    @UniJSMethod
    public void stopRecord(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // There is no preview check here. recordVideo toggles, so it is called only while a
            // recording runs.
            if (mCameraHelper != null && mCameraHelper.isRecording()) {
                recordVideo();
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 关闭镜头连接
     */
    @UniJSMethod
    public void close(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // The camera is closed only when it is open, and the answer is success either way.
            if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                mCameraHelper.closeCamera();
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }


    /**
     * 打开镜头连接
     */
    @UniJSMethod
    public void open(UniJSCallback cb) {
        ResultJsonObject data = new ResultJsonObject();
        Map<String, Object> map = new HashMap<>();
        try {
            TestUtils.isTest();
            // Opening is skipped when the camera is already open; the preview is not started here
            // and still depends on the surface callback or openPreview.
            if (mCameraHelper != null && !mCameraHelper.isCameraOpened()) {
                mCameraHelper.openCamera();
            }
            cb.invoke(data.returnSuccess(map, ""));
        } catch (Exception error) {
            cb.invoke(data.returnFailed(ErrorEnum.DEFAULT_ERROR, map, error.getMessage()));
            return;
        }
    }

    /**
     * 视频推流
     */
    @UniJSMethod
    public void startPusher(JSONObject params) {
        // There is no JS callback here: every failure is reported through the onPusherError and
        // on-pusher-error events instead.
        try {
            TestUtils.isTest();
            LogUtils.d(TAG, "isPreview:" + isPreview);
            LogUtils.d(TAG, "isCameraOpened:" + mCameraHelper.isCameraOpened());
            // Needs both a running preview and an open camera, because the push sends the
            // recorder's encoded output at the helper's current preview size.
            if (!isPreview || !mCameraHelper.isCameraOpened()) {
                throw new Exception("摄像头未开启预览");
            }
            if (!params.containsKey("url") || TextUtils.isEmpty(params.getString("url"))) {
                throw new Exception("推流地址不能为空");
            }
            if (params.containsKey("voiceClose")) {
                // Changes isCloseVoice only when the key is present, so the last value stays in
                // force across later pushes.
                isCloseVoice = params.getBoolean("voiceClose");
            }
            // A missing type reads as 0, a direct push.
            int type = params.getIntValue("type");//2:生成h264
            rtmpUrl = params.getString("url");
            isPusher = true;
            // Type 2 switches from direct push to file mode; the two flags are set so that only
            // one of them is true.
            if (type == 2) {
                isPusher = false;
                isCreateH264 = true;
            }
            // Even in file mode PusherHelper connects; pusherListener.onConnect then calls
            // recordVideo, which starts the recording in whichever mode the flags select.
            PusherHelper.getInstance().initRtmp(pusherListener);
            PusherHelper.getInstance().connect(rtmpUrl, mCameraHelper.getPreviewWidth(), mCameraHelper.getPreviewHeight());
        } catch (Exception error) {
            fireResultEvent("onPusherError", error.getMessage());
            fireResultEvent("on-pusher-error", error.getMessage());
        }
    }

    /**
     * 关闭视频推流
     */
    @UniJSMethod
    public void stopPusher() {
        try {
            TestUtils.isTest();
            // Fails when neither mode flag is set; otherwise recordVideo takes its stop branch
            // while a recording is running.
            if (!isPusher && !isCreateH264) {
                throw new LevenException("暂未开启推流");
            }
            recordVideo();
        } catch (Exception error) {
            fireResultEvent("onPusherError", error.getMessage());
            fireResultEvent("on-pusher-error", error.getMessage());
        }
    }

    @UniComponentProp(name = "config")
    public void setConfig(JSONObject configs) {
        // Rotation is applied to the camera view only; a config without the key, or one that
        // arrives before the view exists, changes nothing.
        if (configs.containsKey("rotation") && mTextureView != null) {
            float rotation = configs.getFloat("rotation");
            mTextureView.setRotation(rotation);
        }
    }

    @Override
    public void destroy() {//使用完成后，请回收资源
        super.destroy();
        // The h264 output stream is released before the camera is torn down.
        FileStreamUtils.releaseFile();
        // Teardown order: stop USB events, close the camera, stop the preview, release the helper,
        // close a running push and its ffmpeg, then delete the temp directory used for push and
        // h264 files.
        if (mCameraHelper != null) {
            mCameraHelper.unregisterUSB();
            mCameraHelper.closeCamera();
            mCameraHelper.stopPreview();
            mCameraHelper.release();
            // The flags are cleared before PusherHelper.close, so encoder callbacks that arrive
            // during shutdown match no branch in onEncodeResult.
            if (isPusher || isCreateH264) {
                isPusher = false;
                isCreateH264 = false;
                PusherHelper.getInstance().close();
            }
            if (fFmpeg != null && fFmpeg.isFFmpegCommandRunning()) {
                fFmpeg.killRunningProcesses();
            }
            FileUtil.deleteFile(FileUtil.getDefaultTmpPath());
        }
        // The destroy events are sent even when the helper was never created, with the null result
        // passed into returnEventData.
        fireResultEvent("onDestroy", null);
        fireResultEvent("on-destroy", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_PERMISSION_CODE) {
            // grantResults are not read: initialization runs on any result that carries this
            // request code.
            initUsbCameraModule();
        }
    }

    /**
     * 获取usb设备信息
     */
    private Map<String, Object> getDeviceDetail(final UsbDevice usbDevice) {
        // A null device gives an empty map.
        Map<String, Object> data = new HashMap<>();
        if (usbDevice != null) {
            data.put("deviceId", usbDevice.getDeviceId());
            data.put("deviceName", usbDevice.getDeviceName());
            data.put("vendorId", usbDevice.getVendorId());
            data.put("productId", usbDevice.getProductId());
            data.put("productName", usbDevice.getProductName());
            // A failure reading the serial number leaves the serialNumber key out instead of
            // failing the whole map.
            try {
                String serialNumber = usbDevice.getSerialNumber();
                data.put("serialNumber", serialNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Builds the device list for events, keeping only devices with a serial number other than null
     * or "0000". A device whose serial cannot be read is skipped; the others are still listed.
     */
    private List<Map<String, Object>> getDeviceList() {
        List<UsbDevice> usbDeviceList = mCameraHelper.getUsbDeviceList();
        List<Map<String, Object>> deviceList = new ArrayList<>();
        for (UsbDevice usbDevice : usbDeviceList) {
            try {
                if (usbDevice.getSerialNumber() != null && !usbDevice.getSerialNumber().equals("0000")) {
                    Map<String, Object> item = getDeviceDetail(usbDevice);
                    deviceList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return deviceList;
    }

    /**
     * 获取usb设备控制块信息
     */
    private Map<String, Object> getUsbControlBlock(USBMonitor.UsbControlBlock usbControlBlock) {
        // Copies the control block fields one by one, giving an empty map for null; the vendorId
        // key is filled from getVenderId.
        Map<String, Object> data = new HashMap<>();
        if (usbControlBlock != null) {
            data.put("deviceId", usbControlBlock.getDeviceId());
            data.put("deviceName", usbControlBlock.getDeviceName());
            data.put("deviceKeyName", usbControlBlock.getDeviceKeyName());
            data.put("deviceKey", usbControlBlock.getDeviceKey());
            data.put("productId", usbControlBlock.getProductId());
            data.put("productName", usbControlBlock.getProductName());
            data.put("serial", usbControlBlock.getSerial());
            data.put("usbVersion", usbControlBlock.getUsbVersion());
            data.put("vendorId", usbControlBlock.getVenderId());
            data.put("version", usbControlBlock.getVersion());
        }
        return data;
    }


    /**
     * Toggles recording: if the helper is not recording it starts in the mode the flags select,
     * otherwise it stops and cleans up. Callers choose the direction by calling it at the right
     * time: pusherListener.onConnect starts, stopPusher and stopRecord stop. Any exception goes
     * out as onError and on-error.
     */
    private void recordVideo() {
        try {
            if (!mCameraHelper.isRecording()) {
                // Both push modes write under the temp directory, which the stop branch deletes
                // afterwards; plain recordings go to the video directory and are kept.
                String path = FileUtil.getDefaultTmpPath() + "/";//推流和生成h264放在temp目录下
                if (!isPusher && !isCreateH264) {
                    path = FileUtil.getDefaultVideoPath() + "/";
                }
                // The record path has no extension: <dir>/<millis>. In file mode the .h264 file is
                // that path plus ".h264", for example <tmp>/12345.h264.
                String videoPath = path + System.currentTimeMillis();
                h264Path = "";
                if (isCreateH264) {//生成h264文件
                    // The temp directory is created before the .h264 file so that createfile has a
                    // parent folder.
                    if (!FileUtil.isFileExist(path)) {
                        FileUtil.createDir(new File(path));
                    }
                    h264Path = videoPath + ".h264";
                    FileStreamUtils.createfile(h264Path);
                }
                RecordParams params = new RecordParams();
                params.setRecordPath(videoPath);
                // A duration of 0 is passed, and the recording ends only when recordVideo is
                // called again.
                params.setRecordDuration(0);
                // The .h264 file holds video alone, so the mic stays closed in h264 mode.
                params.setVoiceClose(isCloseVoice || isCreateH264);
                mCameraHelper.startRecording(params, new AbstractUVCCameraHandler.OnEncodeResultListener() {
                    @Override
                    public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
                        // Type 1 buffers are video and type 0 buffers are audio. No audio comes in
                        // h264 mode, where the mic is closed.
                        if (type == 1 && isPusher) {//视频
                            LogUtils.d(TAG, "写入直播数据");
                            // The long encoder timestamp is cast to int for PusherHelper; values
                            // above Integer.MAX_VALUE wrap.
                            PusherHelper.getInstance().writeVideo(data, offset, length, (int) timestamp);
                        } else if (type == 1 && isCreateH264) {
                            FileStreamUtils.putFileStream(data, offset, length);
                        } else if (type == 0 && isPusher) {//音频
                            LogUtils.d(TAG, "写入音频数据");
                            PusherHelper.getInstance().writeAudio(data, offset, length, (int) timestamp);
                        } else if (type == 0 && isCreateH264 && !isCloseVoice) {
                            FileStreamUtils.putFileStream(data, offset, length);
                        }
                    }

                    @Override
                    public void onRecordResult(String videoPath) {
                        // Recordings made for pushing are deleted with the temp directory, so only
                        // plain recordings report their path.
                        if (!isPusher && !isCreateH264) {//推流生成的视频，不触发onRecoding事件
                            Map<String, Object> data = new HashMap<>();
                            data.put("path", videoPath);
                            fireResultEvent("onRecording", data);
                            fireResultEvent("on-recording", data);
                        }
                    }
                });
                // Direct mode announces status 3 as soon as recording starts, since buffers now
                // flow to PusherHelper.
                if (isPusher && !TextUtils.isEmpty(rtmpUrl)) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("status", 3);
                    data.put("message", "推流中");
                    fireResultEvent("onPusherConnect", data);
                    fireResultEvent("on-pusher-connect", data);
                } else if (isCreateH264 && !TextUtils.isEmpty(rtmpUrl)) {
                    //流转码
                    streamFileThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (fFmpeg == null) {
                                loadFFmpeg();
                            } else {
                                fileRtmp();
                            }
                        }
                    });
                    // new Handler() binds to the calling thread's looper, so the thread starts 500
                    // ms later on that looper, after the first encoded data has had time to reach
                    // the file.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            streamFileThread.start();
                        }
                    },500);
                }
            } else {
                // Stopping: recording ends now, and the cleanup below runs 200 ms later on the
                // calling thread's looper.
                mCameraHelper.stopRecording();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flags also keeps stopPusher from passing its check again
                        // until a new startPusher call.
                        if (isPusher || isCreateH264) {
                            isPusher = false;
                            isCreateH264 = false;
                            PusherHelper.getInstance().close();
                        }
                        if (streamFileThread != null && streamFileThread.isAlive()) {
                            // interrupt only signals the worker thread; the ffmpeg process is
                            // stopped by the kill below.
                            streamFileThread.interrupt();
                            streamFileThread = null;
                        }
                        if (fFmpeg != null && fFmpeg.isFFmpegCommandRunning()) {
                            fFmpeg.killRunningProcesses();
                        }
                        FileStreamUtils.releaseFile();
                        // Deletes the whole temp directory, including the .h264 file; a plain
                        // recording lives in the video directory and is not affected.
                        FileUtil.deleteFile(FileUtil.getDefaultTmpPath());
                    }
                }, 200);

            }
        } catch (Exception e) {
            Map<String, Object> data = new HashMap<>();
            data.put("message", e.getMessage());
            fireResultEvent("onError", data);
            fireResultEvent("on-error", data);
        }
    }

    /**
     * Pushes the .h264 file to rtmpUrl with ffmpeg: -re reads the input at its native rate, and -f
     * flv selects the container RTMP uses. It runs on the worker thread or from loadFFmpeg's
     * success callback.
     */
    private void fileRtmp() {
        try {
            String[] commands = new String[]{"-re", "-i", h264Path, "-f", "flv", rtmpUrl};
            // execute returns at once; status comes back through the handler below, and
            // fireResultEvent posts the events to the host view when they arrive off the main
            // thread.
            fFmpeg.execute(commands, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    super.onSuccess(message);
                }

                @Override
                public void onProgress(String message) {
                    super.onProgress(message);
                }

                @Override
                public void onFailure(String s) {
                    super.onFailure(s);
                    Map<String, Object> data = new HashMap<>();
                    data.put("code", ErrorEnum.DEFAULT_ERROR);
                    data.put("message", s);
                    Log.d(TAG, "onFailure: " + s);
                    fireResultEvent("onPusherError", data);
                    fireResultEvent("on-pusher-error", data);
                }

                @Override
                public void onStart() {
                    // ffmpeg starting is the file-mode equivalent of direct mode's status 3
                    // announcement in recordVideo.
                    super.onStart();
                    Map<String, Object> data = new HashMap<>();
                    data.put("status", 3);
                    data.put("message", "推流中");
                    fireResultEvent("onPusherConnect", data);
                    fireResultEvent("on-pusher-connect", data);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Only one ffmpeg command may run at a time; a second push while one runs ends up here
            // as a pusher error.
            Map<String, Object> data = new HashMap<>();
            data.put("code", ErrorEnum.DEFAULT_ERROR);
            data.put("message", e.getMessage());
            fireResultEvent("onPusherError", data);
            fireResultEvent("on-pusher-error", data);

        }
    }

    /**
     * Creates the FFmpeg instance from the application context and loads its binary. Only a
     * successful load starts fileRtmp, so the first file-mode push waits for the load.
     */
    private void loadFFmpeg() {
        if (fFmpeg == null) {
            try {
                // The field is set before loadBinary reports, so later pushes take the fileRtmp
                // path directly.
                fFmpeg = FFmpeg.getInstance(getContext().getApplicationContext());
                fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        Map<String, Object> data = new HashMap<>();
                        data.put("code", ErrorEnum.DEFAULT_ERROR);
                        data.put("message", "推流文件库加载失败");
                        fireResultEvent("onPusherError", data);
                        fireResultEvent("on-pusher-error", data);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        fileRtmp();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });


            } catch (Exception e) {
                Map<String, Object> data = new HashMap<>();
                data.put("code", ErrorEnum.DEFAULT_ERROR);
                data.put("message", e.getMessage());
                fireResultEvent("onPusherError", data);
                fireResultEvent("on-pusher-error", data);
            }

        }
    }

    /**
     * 获取所支持的分辨率
     */
    private List<JSONObject> getSupportedSize() {
        // Converts helper Size objects into width/height JSON objects, which getSupportedSize and
        // isSupportedSize both consume.
        List<JSONObject> list = new ArrayList<>();
        if (mCameraHelper != null) {
            List<Size> sizeList = mCameraHelper.getSupportedPreviewSizes();
            if (sizeList != null) {
                for (Size item : sizeList) {
                    JSONObject json = new JSONObject();
                    json.put("width", item.width);
                    json.put("height", item.height);
                    list.add(json);
                }
            }
        }
        return list;
    }

    /**
     * 判断是否支持所传的分辨率数值
     */
    private boolean isSupportedSize(int width, int height) {
        // Linear search over the reported sizes: with 640x480 and 1280x720 reported, 1280x720
        // matches and 1280x721 does not.
        List<JSONObject> list = getSupportedSize();
        for (JSONObject item : list) {
            int w = item.getInteger("width");
            int h = item.getInteger("height");
            if (w == width && h == height) {
                return true;
            }
        }
        return false;
    }


    /**
     * Turns PusherHelper callbacks into page events, with status 1 for connecting and 2 for
     * connected; recordVideo and fileRtmp send 3 once data is flowing.
     */
    private PusherListener pusherListener = new PusherListener() {
        @Override
        public void onConnecting() {
            Map<String, Object> data = new HashMap<>();
            data.put("status", 1);
            data.put("message", "推流器连接中");
            fireResultEvent("onPusherConnect", data);
            fireResultEvent("on-pusher-connect", data);
        }

        @Override
        public void onConnect() {
            Map<String, Object> data = new HashMap<>();
            data.put("status", 2);
            data.put("message", "推流器连接成功");
            fireResultEvent("onPusherConnect", data);
            fireResultEvent("on-pusher-connect", data);
            // The recording starts only after the connection succeeds, so no encoded buffers are
            // written before the RTMP link is up.
            recordVideo();

        }

        @Override
        public void onError(int code, String message) {
            Map<String, Object> data = new HashMap<>();
            data.put("code", code);
            data.put("message", message);
            // Only an event is sent here; flags and recording stay as they are until stopPusher or
            // destroy.
            fireResultEvent("onPusherError", data);
            fireResultEvent("on-pusher-error", data);
        }

        @Override
        public void onStop() {
            // Only an event is sent; the recorder and the mode flags are left untouched.
            fireResultEvent("onPusherStop", "停止推流");
            fireResultEvent("on-pusher-stop", "停止推流");
        }
    };
}
