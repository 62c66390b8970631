/*
 * One rate row from the operator lookup reply, read by Gson: a local amount and two deduct
 * amounts, the second under deduct_paypal. All three stay strings, so any arithmetic needs parsing
 * first, and an absent key reads as null.
 */
package com.app.d_for_u.mtu.topup;

import com.google.gson.annotations.SerializedName;

public class RateModel {
    @SerializedName("local")
    private String local;
    @SerializedName("deduct")
    private String deduct;
    @SerializedName("deduct_paypal")
    private String deductPaypal;

    public String getLocal() {
        return local;
    }

    public String getDeduct() {
        return deduct;
    }

    public String getDeductPaypal() {
        return deductPaypal;
    }

    @Override
    public String toString() {
        return "RateModel{" +
                "local='" + local + '\'' +
                ", deduct='" + deduct + '\'' +
                ", deductPaypal='" + deductPaypal + '\'' +
                '}';
    }
}
