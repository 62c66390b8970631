/*
 * Queues a form-encoded POST on the application's shared Volley request queue and forwards the
 * string response or error to a ResponseListener. Volley calls that listener on the main thread.
 */
package com.app.dialforyou.Utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.call_for_user.MyApplicationAcra;

import java.util.HashMap;
import java.util.Map;

public class RequestSender {

    private static final String TAG = RequestSender.class.getSimpleName();

    public static void sendRequest(Context context,String url,final String[] params,final ResponseListener listener) throws Exception {
        // An empty params array throws at once. getParams later reads indexes 0 to 2, so an array
        // with fewer than three entries throws only when Volley builds the request body.
        if (params.length==0){
            throw new Exception();
        }

        StringRequest req = new StringRequest(Request.Method.POST,url,new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("key",params[0]);
                map.put("destination_number",params[1]);
                map.put("username",params[2]);
                return map;
            }

        };

        // 20-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplicationAcra.getInstance().addToRequestQueue(req);
}

}
