package net.butterflytv.rtmp_client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the RTMP client library's muxer (librtmp behind JNI). open answers 134 once the
 * url's server (port 1935 when the url gives none) accepts a connection, and then Debian's ffmpeg
 * publishes the H.264 frames written here to the url as FLV. Audio is not carried by this
 * stand-in; width and height come with the H.264 stream itself.
 */
public class RTMPMuxer {
    private Process process;
    private OutputStream video;

    public synchronized int open(String url, int width, int height) {
        try {
            URI uri = new URI(url);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), 2000);
            }
            process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "h264", "-i", "pipe:0",
                    "-c", "copy", "-f", "flv", url)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            video = process.getOutputStream();
            return 134;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized int isConnected() {
        return process != null && process.isAlive() ? 1 : 0;
    }

    public synchronized int writeVideo(byte[] data, int offset, int length, int timestamp) {
        if (video == null) {
            return -1;
        }
        try {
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
