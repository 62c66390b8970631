/*
 * Keeps a static reference to the application, set in onCreate. It also creates one Volley request
 * queue, built on the first request with its network stack from CommonUtils.serverStack.
 */
package com.app.call_for_user;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.app.dialforyou.Utils.CommonUtils;

/**
 * The application: holds the shared Volley queue, whose requests go to the server setting.
 */
public class MyApplicationAcra extends Application {
    private static MyApplicationAcra instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null if called before the application's onCreate has run.
     */
    public static MyApplicationAcra getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is created on first use and then reused for every later request.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, CommonUtils.serverStack());
        }
        requestQueue.add(request);
    }
}
