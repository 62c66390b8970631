package org.pjsip.pjsua2;

/** Stand-in for pjsua2's CallSetting (pjsip is not served here): a call's media counts. */
public class CallSetting {
    private long audioCount = 1;
    private long videoCount;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }
}
