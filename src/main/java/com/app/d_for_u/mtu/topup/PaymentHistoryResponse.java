/*
 * Gson reads the payment history reply into this class: a status string, and the
 * PaymentHistoryItem rows under data. data stays null when the reply lacks that key.
 */
package com.app.d_for_u.mtu.topup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PaymentHistoryResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private ArrayList<PaymentHistoryItem> data;

    public ArrayList<PaymentHistoryItem> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "status:- " + getStatus() + "\n" + "Data:- " + getData();
    }
}
