package com.app.dialforyou.Utils;

import com.a.a.t;

/**
 * Receives the outcome of RequestSender.sendRequest through one of these two methods.
 */
public interface ResponseListener {
    void onResponse(String response);
    void onError(t error);
}
