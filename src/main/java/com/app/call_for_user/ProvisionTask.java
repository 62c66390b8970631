package com.app.call_for_user;

import android.content.Context;
import android.os.Message;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.app.dialforyou.Utils.CommonUtils;
import com.app.dialforyou.Utils.HttpPostTask;
import com.app.dialforyou.Utils.LoginJsonBuilder;
import com.app.proxy.ProvisionParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Provisioning: posts the app's identity to the backend and reads the signalling settings from the
 * reply. MainActivity.mainHandler then gets 12 and 13 on success, or the error's number: 22 when
 * the server cannot be reached, 15 for a reply that cannot be read, the server's refusal otherwise.
 */
public class ProvisionTask implements Runnable {
    /**
     * Sent as "bss" both by run and by AppState.refresh.
     */
    public static int bssCount;
    /** The last task started, which AppState asks again for the balance. */
    public static ProvisionTask lastTask;

    private final Context context;
    private final String versionName;
    private final StringBuffer hash;
    private final String versionCode;
    private final String packageName;
    private int error;

    public ProvisionTask(Context context, String versionName, StringBuffer hash, String versionCode, String packageName) {
        this.context = context;
        this.versionName = versionName;
        this.hash = hash;
        this.versionCode = versionCode;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // Recorded before the request, so AppState.refresh can reuse this task even when this
        // attempt fails.
        lastTask = this;
        if (sendRequest(bssCount) == 0) {
            // 12 and then 13, in this order, on the same handler.
            Message.obtain(MainActivity.mainHandler, 12).sendToTarget();
            Message.obtain(MainActivity.mainHandler, 13).sendToTarget();
        } else {
            // error is 22, 15 or the server's status, as set by sendRequest.
            Message.obtain(MainActivity.mainHandler, error).sendToTarget();
        }
    }

    /** Returns 0 when the reply was read, -1 otherwise. */
    public int sendRequest(int bss) {
        // Also sets error, which run reads to choose its message: 0 on success.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject payload = LoginJsonBuilder.buildLoginJson(versionName, CommonUtils.getDeviceName());
        String reply;
        try {
            payload.put("versionCode", versionCode);
            payload.put("package", packageName);
            // A null hash is sent as an empty string, so the key is always present.
            payload.put("hash", hash == null ? "" : hash.toString());
            // A preference that was never set is sent as an empty string.
            payload.put("username", prefs.getString("pref_key_username", ""));
            payload.put("opcode", prefs.getString("pref_key_opcode", ""));
            payload.put("bss", bss);
            // Any IO or JSON failure, whether building the payload or posting it, counts as
            // unreachable (22).
            reply = HttpPostTask.postJson(context, CommonUtils.getApiUrl() + "/provision", payload);
        } catch (IOException | JSONException e) {
            error = 22;
            return -1;
        }
        // ProvisionParser gives 15 for a null reply.
        error = ProvisionParser.parse(reply);
        return error == 0 ? 0 : -1;
    }
}
