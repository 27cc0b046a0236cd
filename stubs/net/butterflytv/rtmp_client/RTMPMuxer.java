package net.butterflytv.rtmp_client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the RTMP client library's muxer (librtmp behind JNI). open answers 134 once the
 * url's server (port 1935 when the url gives none) accepts a connection; from the first frame
 * written, Debian's ffmpeg publishes the H.264 frames to the url as FLV. Audio is not carried by this
 * stand-in; width and height come with the H.264 stream itself.
 */
public class RTMPMuxer {
    private String url;
    private Process process;
    private OutputStream video;

    public synchronized int open(String url, int width, int height) {
        close();
        try {
            URI uri = new URI(url);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), 2000);
            }
            this.url = url;
            return 134;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized int isConnected() {
        return url != null && (process == null || process.isAlive()) ? 1 : 0;
    }

    /** The first frame starts ffmpeg publishing to the url. */
    public synchronized int writeVideo(byte[] data, int offset, int length, int timestamp) {
        if (url == null) {
            return -1;
        }
        try {
            if (process == null) {
                process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "h264", "-i", "pipe:0",
                        "-c", "copy", "-f", "flv", url)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
                video = process.getOutputStream();
            }
            video.write(data, offset, length);
            video.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public int writeAudio(byte[] data, int offset, int length, int timestamp) {
        return 0;
    }

    public synchronized int close() {
        url = null;
        if (process == null) {
            return 0;
        }
        try {
            video.close();
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (Exception e) {
            process.destroyForcibly();
        }
        process = null;
        video = null;
        return 0;
    }
}
