/*
 * A pjsua2 Call that wires each usable audio stream to the sound device and forwards every
 * call-state change to SipEngine.listener. When the call disconnects, it deletes its own native
 * object.
 */
package com.app.call_for_user;

import android.util.Log;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class SipCall extends Call {

    public SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception ignored) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Audio streams that are active or on remote hold are connected. Streams with any
            // other status are left alone.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                // connect ports
                // Each direction is connected on its own, so a failing microphone still leaves the
                // speaker connected.
                try {
                    // Microphone to call: the capture device sends into the call's audio port.
                    SipEngine.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                } catch (Exception e) {
                    Log.e("SipCall", "capture: " + Log.getStackTraceString(e));
                }
                try {
                    // Call to speaker: the call's audio port sends into the playback device.
                    am.startTransmit(SipEngine.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    Log.e("SipCall", "playback: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // Runs before delete() below, so the listener still gets a live object.
        SipEngine.listener.onCallState(this);
        // Once delete() has run, this object must not be used again. Any error from reading the
        // info or deleting is ignored.
        CallInfo ci = null;
        try {
            ci = getInfo();

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                delete();
            }
        } catch (Exception ignored) {
        }
    }
}
