package com.serenegiant.usb.encoder;

/**
 * Stand-in for the USB camera library's recording settings (see UVCCameraHelper).
 */
public class RecordParams {
    private String recordPath;
    private int recordDuration;
    private boolean voiceClose;

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public int getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }

    public boolean isVoiceClose() {
        return voiceClose;
    }

    public void setVoiceClose(boolean voiceClose) {
        this.voiceClose = voiceClose;
    }
}
