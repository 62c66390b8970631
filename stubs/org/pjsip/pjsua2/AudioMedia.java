package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AudioMedia (pjsip is not served here): an audio port; transmission is recorded as the set of ports it sends to. */
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioMedia extends Media {
    /** The ports this one sends to. */
    public final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }
}
