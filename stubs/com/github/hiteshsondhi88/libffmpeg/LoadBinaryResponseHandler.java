package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's answer to loadBinary (see FFmpeg).
 */
public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
