/*
 * Exposes a single serial port to JavaScript callers as a bridge module. open lazily builds one
 * SerialPortHelper from the option's path and line settings and opens it. addListener or
 * addListenerAndKeepAlive then forwards received bytes to a JS callback, and send writes the first
 * hex command of a "sends" list. The keep-alive listener also walks the list, sending the next
 * command each time data arrives, so calls must go open, then a listener, then send. The fields
 * helper, sendListener, mCallback, mArray and flag are shared state linking these calls.
 */
package cn.jallelin.serialportlibrary;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import android_serialport_api.SerialPortHelper;
import android_serialport_api.listener.IOpenSerialPortListener;
import android_serialport_api.listener.ISerialPortDataListener;
import android_serialport_api.listener.Status;

import cn.jallelin.serialportlibrary.utils.ChangeTool;
import cn.jallelin.serialportlibrary.utils.LogCat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import java.io.File;

public class serialport extends WXSDKEngine.DestroyableModule {
    private final String TAG = serialport.class.getName();
    /**
     * Created once by the first open and reused afterwards; null means open has never run.
     */
    private SerialPortHelper helper;
    private Context mContext;
    /**
     * Non-null once a listener has been registered; send refuses to write while it is null.
     */
    private ISerialPortDataListener sendListener;
    /**
     * Receives incoming data; each addListener call replaces it, and the listeners read this field
     * at delivery time, so the latest callback wins.
     */
    private JSCallback mCallback;
    /**
     * Hex commands from the most recent send, later read by the keep-alive listener.
     */
    private JSONArray mArray;
    /**
     * Index in mArray of the command most recently written; send resets it to 0, and the
     * keep-alive listener increments it.
     */
    private int flag;

    @JSMethod(uiThread = false)
    public void open(JSONObject option, final JSCallback callback) {
        // When the context is not an Activity the method returns without ever invoking the
        // callback.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            try {
                LogCat.e(TAG, "进入open");
                this.mOption = option;
                WXLogUtils.e("open==========================");
                mContext = mWXSDKInstance.getContext();
                // Port settings are read only on first use; later open calls keep the existing
                // helper and ignore the new path, baud rate and other values.
                if (helper == null) {
                    helper = new SerialPortHelper();
                    //串口地址
                    String path = option.getString("path");
                    helper.setPort(path);
                    // getIntValue yields 0 for a missing key, so 0 means "leave the helper's
                    // default", and an explicit 0 cannot be applied, e.g. parity 0 is skipped.
                    int baudRate = option.getIntValue("baudRate");
                    if (baudRate != 0) {
                        helper.setBaudRate(baudRate);
                    }
                    int parity = option.getIntValue("parity");
                    if (parity != 0) {
                        helper.setParity(parity);
                    }
                    int dataBits = option.getIntValue("dataBits");
                    if (dataBits != 0) {
                        helper.setDataBits(dataBits);
                    }
                    int stopBit = option.getIntValue("stopBit");
                    if (stopBit != 0) {
                        helper.setStopBits(stopBit);
                    }
                    int flowCon = option.getIntValue("flowCon");
                    if (flowCon != 0) {
                        helper.setFlowCon(flowCon);
                    }
                }
                // The open listener is replaced on every call, so the outcome is reported to the
                // latest callback.
                helper.setIOpenSerialPortListener(new IOpenSerialPortListener() {
                    @Override
                    public void onSuccess(File device) {
                        WXLogUtils.e("串口打开成功");
                        JSONObject data = new JSONObject();
                        data.put("status", true);
                        data.put("msg", device.getName() + "打开成功");
                        callback.invoke(data);
                    }

                    @Override
                    public void onFail(File device, Status status) {
                        WXLogUtils.e("串口打开失败");
                        JSONObject data = new JSONObject();
                        // Both Status values produce status false; only OPEN_FAIL names the device
                        // in msg.
                        switch (status) {
                            case NO_READ_WRITE_PERMISSION:
                                data.put("status", false);
                                data.put("msg", "无权限");
                                break;
                            case OPEN_FAIL:
                                data.put("status", false);
                                data.put("msg", device.getName() + "打开失败");
                                break;
                        }
                        callback.invoke(data);
                    }
                });
                // Skipping open when the port is already open keeps repeated calls from reopening
                // the device.
                if (!helper.isOpen()) {
                    helper.open();
                }
            } catch (Exception e) {
                // Exceptions are logged, and the JS callback gets a failure with the message.
                StringBuilder sb = new StringBuilder();
                // The report holds the process id, the message and each stack frame as
                // class.method(file:line).
                sb.append(" EXCEPTION: " + "\n");
                sb.append("PID: " + android.os.Process.myPid() + "\n");
                String error = e.getMessage();
                sb.append(error + "\n");
                for (StackTraceElement element : e.getStackTrace()) {
                    sb.append("      at " + element.getClassName()).append(".").append(element.getMethodName())
                            .append("(").append(element.getFileName()).append(":").append(element.getLineNumber())
                            .append(")" + "\n");
                }
                LogCat.e("serialPort", "******************************CrashHandler******************************");
                LogCat.e("serialPort", sb.toString());
                LogCat.e("serialPort", "******************************CrashHandler******************************");
                JSONObject data = new JSONObject();
                data.put("status", false);
                // msg is null when the exception carries no message.
                data.put("msg", error);
                callback.invoke(data);
            }
        }
    }

    private JSONObject mOption;

    @JSMethod(uiThread = false)
    public void send(JSONObject option, JSCallback callback) {
        LogCat.e(TAG, "进入send");
        mArray = new JSONArray();
        // getJSONArray returns null when "sends" is absent, which the size check below reports as
        // a missing command.
        mArray = option.getJSONArray("sends");
        JSONObject result = new JSONObject();
        // Restarting at index 0 makes each send begin the command sequence from its first entry.
        flag = 0;
        // Checks run in order: port open, listener registered, command list non-empty; each
        // failure returns status false.
        if (helper != null && helper.isOpen()) {
            if (sendListener == null) {
                result.put("status", false);
                result.put("msg", "请设置数据接收回调addListener");
                callback.invoke(result);
            } else {
                if (mArray == null || mArray.size() == 0) {
                    result.put("status", false);
                    result.put("msg", "串口指令不存在");
                    callback.invoke(result);
                } else {
                    // Only the first command goes out here; with ["01","02","03"], send writes
                    // "01", and under the keep-alive listener each reply moves flag to 1, 2, then
                    // 3, sending "02" and "03" and stopping at 3. With plain addListener only "01"
                    // is sent. Status true means the write was issued, not that a reply came.
                    helper.sendHex(mArray.getString(flag));
                    result.put("status", true);
                    result.put("msg", "发送成功");
                    callback.invoke(result);
                }
            }
        } else {
            result.put("status", false);
            result.put("msg", "串口未打开");
            callback.invoke(result);
        }
    }

    @JSMethod(uiThread = false)
    public void addListener(JSCallback callback) {
        try {
            if (mWXSDKInstance.getContext() instanceof Activity) {
                LogCat.e(TAG, "进入addListener");
                // Stored before the checks so "port not open" failures are also reported through
                // it.
                this.mCallback = callback;
                if (helper != null) {
                    if (helper.isOpen()) {
                        sendListener = new ISerialPortDataListener() {
                            @Override
                            public void onDataReceived(final byte[] bytes, final int size) {
                                WXLogUtils.e(ChangeTool.bytesToHexString(bytes));
                                JSONObject result = new JSONObject();
                                result.put("status", true);
                                result.put("bytes", bytes);
                                result.put("size", size);
                                // Uses the single-use invoke, unlike the keep-alive variant, which
                                // calls invokeAndKeepAlive for repeated deliveries.
                                mCallback.invoke(result);
                            }

                            @Override
                            public void onDataSend(byte[] bytes) {

                            }
                        };
                        helper.setISerialPortDataListener(sendListener);
                    } else {
                        JSONObject result = new JSONObject();
                        result.put("status", false);
                        result.put("msg", "串口未打开");
                        mCallback.invoke(result);
                    }
                } else {
                    JSONObject result = new JSONObject();
                    result.put("status", false);
                    result.put("msg", "串口未打开");
                    mCallback.invoke(result);
                }
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(" EXCEPTION: " + "\n");
            sb.append("PID: " + android.os.Process.myPid() + "\n");
            String error = e.getMessage();
            sb.append(error + "\n");
            for (StackTraceElement element : e.getStackTrace()) {
                sb.append("      at " + element.getClassName()).append(".").append(element.getMethodName())
                        .append("(").append(element.getFileName()).append(":").append(element.getLineNumber())
                        .append(")" + "\n");
            }
            LogCat.e("serialPort", "******************************CrashHandler******************************");
            LogCat.e("serialPort", sb.toString());
            LogCat.e("serialPort", "******************************CrashHandler******************************");
        }

    }

    @JSMethod(uiThread = false)
    public void addListenerAndKeepAlive(JSCallback callback) {
        try {
            if (mWXSDKInstance.getContext() instanceof Activity) {
                LogCat.e(TAG, "进入addListenerAndKeepAlive");
                // Same preconditions as addListener; only the data listener differs.
                this.mCallback = callback;
                if (helper != null) {
                    if (helper.isOpen()) {
                        sendListener = new ISerialPortDataListener() {
                            @Override
                            public void onDataReceived(final byte[] bytes, final int size) {
                                WXLogUtils.e(ChangeTool.bytesToHexString(bytes));
                                JSONObject result = new JSONObject();
                                result.put("status", true);
                                result.put("bytes", bytes);
                                result.put("size", size);
                                mCallback.invokeAndKeepAlive(result);
                                // Every onDataReceived call counts as one reply and advances the
                                // sequence, whatever the chunk holds.
                                flag++;
                                // The null check covers a listener registered before any send;
                                // once flag reaches the list size, no more commands are written.
                                if (mArray != null && flag < mArray.size()) {
                                    helper.sendHex(mArray.getString(flag));
                                }
                            }

                            @Override
                            public void onDataSend(byte[] bytes) {

                            }
                        };
                        helper.setISerialPortDataListener(sendListener);
                    } else {
                        JSONObject result = new JSONObject();
                        result.put("status", false);
                        result.put("msg", "串口未打开");
                        mCallback.invoke(result);
                    }
                } else {
                    JSONObject result = new JSONObject();
                    result.put("status", false);
                    result.put("msg", "串口未打开");
                    mCallback.invoke(result);
                }
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(" EXCEPTION: " + "\n");
            sb.append("PID: " + android.os.Process.myPid() + "\n");
            String error = e.getMessage();
            sb.append(error + "\n");
            for (StackTraceElement element : e.getStackTrace()) {
                sb.append("      at " + element.getClassName()).append(".").append(element.getMethodName())
                        .append("(").append(element.getFileName()).append(":").append(element.getLineNumber())
                        .append(")" + "\n");
            }
            LogCat.e("serialPort", "******************************CrashHandler******************************");
            LogCat.e("serialPort", sb.toString());
            LogCat.e("serialPort", "******************************CrashHandler******************************");
        }


    }


    @JSMethod(uiThread = false)
    public void removeListener(JSCallback callback) {
        JSONObject option = new JSONObject();
        if (helper != null) {
            // Clearing the helper's listener stops received data from reaching JS; the port itself
            // stays open.
            helper.setISerialPortDataListener(null);
            option.put("status", true);
            option.put("msg", "删除成功");
            callback.invoke(option);
        } else {
            option.put("status", false);
            option.put("msg", "串口未打开");
            callback.invoke(option);
        }
    }

    @JSMethod(uiThread = false)
    public void getStatus(JSCallback callback) {
        JSONObject option = new JSONObject();
        // A null helper means open was never called, so there is no port to query.
        if (helper == null) {
            option.put("status", false);
            option.put("msg", "请先初始化串口：调用open");
        } else {
            if (helper.isOpen()) {
                option.put("msg", "串口已开启");
                // status mirrors helper.isOpen(), so it is true here and false in the branch
                // below.
                option.put("status", helper.isOpen());
            } else {
                option.put("msg", "串口未开启");
                option.put("status", helper.isOpen());
            }
        }
        callback.invoke(option);
    }

    @JSMethod(uiThread = false)
    public void close() {
        // JS close and module teardown share one path through destroy.
        destroy();
    }

    @Override
    public void destroy() {
        // The helper object is kept after closing, so a later open reuses it with its earlier
        // settings and reopens it because isOpen is then false.
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Toast方式弹出消息
     */
    @JSMethod(uiThread = true)
    public void show() {
        // LogCat is initialised with the instance context before logging; uiThread = true lets the
        // Toast be shown.
        LogCat.init(mWXSDKInstance.getContext());
        LogCat.e(TAG, "'test");
        Toast.makeText(mWXSDKInstance.getContext(), "test", Toast.LENGTH_LONG).show();
    }
}
