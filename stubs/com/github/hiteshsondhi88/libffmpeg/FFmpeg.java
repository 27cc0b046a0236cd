/*
 * loadBinary succeeds when ffmpeg -version, found on the PATH, exits with 0. execute adds
 * -hide_banner, merges stderr into the output and, after the last line, gives the collected output
 * to onSuccess on exit 0. Any other exit goes to onFailure unless killRunningProcesses set killed,
 * and onFinish follows.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ffmpeg library for Android. The served library ships an ffmpeg binary built
 * for Android's linker, which can't run here, so this one runs Debian's ffmpeg with the same
 * calls: one command at a time, on a thread of its own, its output lines as progress.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private Process process;
    private volatile boolean killed;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) {
        handler.onStart();
        try {
            if (new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (Exception e) {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is already running");
        }
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner"));
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            handler.onFailure(e.getMessage());
            handler.onFinish();
            return;
        }
        process = started;
        killed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    int code = started.waitFor();
                    // A command ended by killRunningProcesses neither succeeds nor fails.
                    if (code == 0) {
                        handler.onSuccess(output.toString());
                    } else if (!killed) {
                        handler.onFailure(output.toString());
                    }
                } catch (Exception e) {
                    handler.onFailure(e.getMessage());
                }
                handler.onFinish();
            }
        }, "ffmpeg").start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return process != null && process.isAlive();
    }

    public synchronized boolean killRunningProcesses() {
        if (!isFFmpegCommandRunning()) {
            return false;
        }
        killed = true;
        process.destroy();
        return true;
    }
}
