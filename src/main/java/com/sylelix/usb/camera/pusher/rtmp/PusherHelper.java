/*
 * Wraps one process-wide RTMP muxer that sends encoded video and audio to a server and reports the
 * connection state through a PusherListener. Callers take the shared object from getInstance, call
 * initRtmp to create the muxer and store the listener, and then call connect. writeVideo and
 * writeAudio forward frames only once the muxer exists, and close ends the session and always
 * reports onStop.
 */
package com.sylelix.usb.camera.pusher.rtmp;

import android.os.Handler;

import net.butterflytv.rtmp_client.RTMPMuxer;
import net.butterflytv.rtmp_client.RtmpClient;

public class PusherHelper {
    private static PusherHelper instance;
    private RTMPMuxer rtmpMuxer;
    private RtmpClient rtmpClient;
    private boolean isConnect;
    private PusherListener pusherListener;

    public synchronized static PusherHelper getInstance() {
        if (instance == null) {
            instance = new PusherHelper();
        }
        return instance;
    }

    public void initRtmp(PusherListener pusherListener) {
        if (rtmpMuxer == null) {
            rtmpMuxer = new RTMPMuxer();
        }
        if (rtmpClient == null) {
            rtmpClient = new RtmpClient();
        }
        this.pusherListener = pusherListener;
    }

    /**
     * 打开RTMP连接，2秒后回调连接结果（134 表示成功）
     */
    public void connect(String url, int width, int height) {
        // A connection is tried only when the muxer exists and isConnected returns 0; otherwise
        // the call does nothing and no callback fires.
        if (rtmpMuxer != null && rtmpMuxer.isConnected() == 0) {
            final int result = getRtmpConnectState(url, width, height);
            if (pusherListener != null) {
                pusherListener.onConnecting();
            }
            // open has already run synchronously above. The no-argument Handler binds to the
            // calling thread's Looper, so connect must run on a thread that has one, and the
            // result reaches the listener there 2000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (134 == result) {
                        if (pusherListener != null) {
                            pusherListener.onConnect();
                        }
                    } else {
                        if (pusherListener != null) {
                            pusherListener.onError(result, "连接失败");
                        }
                    }
                }
            }, 2000);
        }
    }

    private int getRtmpConnectState(String address, int width, int height) {
        return rtmpMuxer.open(address, width, height);
    }

    public void close() {
        isConnect = false;
        if (rtmpMuxer != null && rtmpMuxer.isConnected() == 1) {
            rtmpMuxer.close();
        }
        if (pusherListener != null) {
            pusherListener.onStop();
        }
    }

    public void writeVideo(byte[] data, int offset, int length, int timestamp) {
        if (rtmpMuxer != null) {
            rtmpMuxer.writeVideo(data, offset, length, timestamp);
        }
    }

    public void writeAudio(byte[] data, int offset, int length, int timestamp) {
        if (rtmpMuxer != null) {
            rtmpMuxer.writeAudio(data, offset, length, timestamp);
        }
    }
}
