package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

// SKELETON: to be written for real
public class FFmpeg {
    public static FFmpeg getInstance(Context context) { return new FFmpeg(); }
    public void loadBinary(LoadBinaryResponseHandler handler) {}
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {}
    public boolean isFFmpegCommandRunning() { return false; }
    public boolean killRunningProcesses() { return false; }
}
