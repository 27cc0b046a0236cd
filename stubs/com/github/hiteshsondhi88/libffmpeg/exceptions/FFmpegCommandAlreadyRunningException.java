package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for the ffmpeg library's refusal to start a command while one runs (see FFmpeg).
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
