package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AudDevManager (pjsip is not served here): the sound device, a microphone port and a speaker port. */
public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
