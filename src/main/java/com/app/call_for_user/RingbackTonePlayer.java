/*
 * Plays a local ringback tone on the voice-call stream while MainActivity.earlyState stays true
 * and SettingsTunnel.playRBT() returns 1.
 */
package com.app.call_for_user;

import android.media.AudioManager;
import android.media.ToneGenerator;

import app.logging.LogDispatcher;

import org.pjsip.pjsua2.SettingsTunnel;

class RingbackTonePlayer implements Runnable {
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

    public void run() {
        try {
            while(MainActivity.earlyState){
                int value = SettingsTunnel.playRBT();
                LogDispatcher.instance.info("Value is " + value);
                if(value != 1){
                    return;
                }
                // Each loop plays two 500 ms tones back to back, then waits out the rest of a
                // 2-second cycle. That gives 1 second of tone and 1 second of silence.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                Thread.sleep(500);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                Thread.sleep(1500);

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The generator is released when run ends, so each instance can serve only one run.
            toneGenerator.release();
        }
    }
}
