/*
 * Holds a number, an amount and an operator code, and turns them into the form parameters for the
 * payment history POST.
 */
package com.app.d_for_u.mtu.topup;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class PaymentRequest {
    private String number;
    private String amount;
    private String operatorCode;

    public PaymentRequest(String number, String amount, String operatorCode) {
        this.number = number;
        this.amount = amount;
        this.operatorCode = operatorCode;
    }

    Map<String, String> toMap() {
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);
        // With no SerializedName annotations, the map keys are the field names as written, so the
        // server receives operatorCode in camel case; null fields are left out.
        Map<String, String> map = gson.fromJson(jsonString, new HashMap<String, String>().getClass());

        Log.d("converted map=", map.toString());
        return map;
    }
}
