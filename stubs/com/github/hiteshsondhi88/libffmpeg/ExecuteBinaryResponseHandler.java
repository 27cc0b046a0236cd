package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's answer to execute (see FFmpeg).
 */
public class ExecuteBinaryResponseHandler {
    public void onSuccess(String message) {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
