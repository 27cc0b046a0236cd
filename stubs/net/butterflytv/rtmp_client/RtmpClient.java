package net.butterflytv.rtmp_client;

/**
 * Stand-in for the RTMP client library's reading client. PusherHelper makes one but calls
 * nothing on it; pushing goes through RTMPMuxer.
 */
public class RtmpClient {
}
