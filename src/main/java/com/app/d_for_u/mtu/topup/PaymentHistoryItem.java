package com.app.d_for_u.mtu.topup;

import com.google.gson.annotations.SerializedName;

/**
 * One history row: what was done, the amount (negative for a deduction) and when.
 */
public class PaymentHistoryItem {
    /**
     * Gson fills these from the named JSON keys; a key missing from the reply leaves its getter
     * returning null.
     */
    @SerializedName("description")
    private String description;
    @SerializedName("amount")
    private String amount;
    @SerializedName("date")
    private String date;

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
