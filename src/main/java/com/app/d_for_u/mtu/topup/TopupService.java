/*
 * Sends three form-encoded POSTs through one Volley queue: a top-up, an operator lookup and a
 * payment history fetch. Each call builds a StringRequest whose body comes from the request
 * object's toMap. Gson parses the reply text into the matching response type, and the call reports
 * to its callback either the parsed object or a VolleyError, with bad JSON turned into a
 * ParseError. Calls return at once, and Volley later delivers the callbacks on the main thread.
 */
package com.app.d_for_u.mtu.topup;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.app.dialforyou.Utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public class TopupService {
    /**
     * Made once per service with the HTTP stack from CommonUtils.serverStack, and shared by all
     * three request kinds; every new TopupService starts its own queue.
     */
    private RequestQueue requestQueue;

    public TopupService(Context context) {
        requestQueue = Volley.newRequestQueue(context, CommonUtils.serverStack());
    }

    /**
     * Queues a top-up POST to url. Each send ends in at most one callback method: onResponse with
     * the parsed TopupResponse, or onError.
     */
    public void submitTopup(final RechargeRequest request, String url, final TopupCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        TopupResponse convertedObject;
                        try {
                            // Gson returns null rather than throwing for an empty body, so
                            // onResponse can receive null.
                            convertedObject = gson.fromJson(response, TopupResponse.class);
                        } catch (JsonSyntaxException e) {
                            // Wrapping the Gson failure in ParseError lets callers handle
                            // malformed JSON and network failures through the same onError path.
                            callback.onError(new ParseError(e));
                            return;
                        }
                        callback.onResponse(convertedObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the parameters reflect the request
                // object at send time, not at the time submitTopup was called.
                return request.toMap();
            }
        };

        // Each attempt times out after 12000 ms (12 s), and the default retry count and backoff
        // then apply. A timed-out attempt is sent again, so the server may receive the same top-up
        // more than once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                12000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Same flow as submitTopup, but for the operator lookup. NumberRequest supplies the number and
     * key parameters, and the reply is parsed into OperatorResponse, which may be null for an
     * empty body.
     */
    public void fetchOperators(final NumberRequest request, String url, final OperatorCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        OperatorResponse convertedObject;
                        try {
                            convertedObject = gson.fromJson(response, OperatorResponse.class);
                        } catch (JsonSyntaxException e) {
                            callback.onError(new ParseError(e));
                            return;
                        }
                        callback.onResponse(convertedObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                return request.toMap();
            }
        };

        // Uses the same 12 s per attempt and default retries as the top-up.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                12000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }


    /**
     * Same flow for payment history, but no retry policy is set, so Volley's default timeout and
     * retries apply instead of the 12 s used by the other two calls.
     */
    public void fetchPaymentHistory(final PaymentRequest request, String url, final PaymentHistoryCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        PaymentHistoryResponse convertedObject;
                        try {
                            convertedObject = gson.fromJson(response, PaymentHistoryResponse.class);
                        } catch (JsonSyntaxException e) {
                            callback.onError(new ParseError(e));
                            return;
                        }
                        callback.onResponse(convertedObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                return request.toMap();
            }
        };

        requestQueue.add(stringRequest);

    }

    /**
     * onResponse gets the parsed reply, or null for an empty body; onError gets Volley's error or
     * a ParseError around bad JSON.
     */
    public interface PaymentHistoryCallback {
        void onResponse(PaymentHistoryResponse response);
        void onError(VolleyError error);
    }

    public interface OperatorCallback {
        void onResponse(OperatorResponse response);
        void onError(VolleyError error);
    }

    public interface TopupCallback {
        void onResponse(TopupResponse response);
        void onError(VolleyError error);
    }
}
