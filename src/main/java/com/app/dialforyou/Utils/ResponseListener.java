/*
 * Receives the outcome of a RequestSender call: the response body or the Volley error.
 */
package com.app.dialforyou.Utils;

import com.android.volley.VolleyError;

public interface ResponseListener {
    void onResponse(String response);
    void onError(VolleyError error);
}
