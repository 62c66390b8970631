package org.pjsip.pjsua2;

/** Stand-in for pjsua2's CallSetting (pjsip is not served here): a call's media counts and flags. */
public class CallSetting {
    private long audioCount = 1;
    private long videoCount;
    private long flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public long getFlag() {
        return flag;
    }
}
