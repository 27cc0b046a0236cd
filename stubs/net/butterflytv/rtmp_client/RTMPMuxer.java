package net.butterflytv.rtmp_client;

// SKELETON: to be written for real
public class RTMPMuxer {
    public int open(String url, int width, int height) { return -1; }
    public int isConnected() { return 0; }
    public int writeVideo(byte[] data, int offset, int length, int timestamp) { return 0; }
    public int writeAudio(byte[] data, int offset, int length, int timestamp) { return 0; }
    public int close() { return 0; }
}
