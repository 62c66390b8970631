/*
 * Shows the user's topup and payment history as a list that pages in ten entries at a time.
 * onCreate reads the username from default preferences, and loadInitialHistory requests offset 0.
 * Each successful response appends its entries to the shared transactions list, which the single
 * HistoryAdapter reads directly. When getView renders the last row and the previous page came back
 * full, it advances pageOffset by ten and calls loadHistory for the next page, so scrolling to the
 * bottom drives paging.
 */
package com.app.d_for_u.mtu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.app.call_for_user.R;
import com.app.dialforyou.Utils.CommonUtils;
import com.app.d_for_u.mtu.topup.PaymentHistoryItem;
import com.app.d_for_u.mtu.topup.PaymentRequest;
import com.app.d_for_u.mtu.topup.PaymentHistoryResponse;
import com.app.d_for_u.mtu.topup.TopupService;
import app.logging.LogDispatcher;

import java.util.ArrayList;

public class RechargeHistoryMTU extends AppCompatActivity {

    private ListView historyList;
    ProgressBar loadingIndicator;
    TextView emptyText;
    /**
     * Offset of the last page requested. It grows by 10 each time a further page is fetched, so
     * the second request sends 10 and the third sends 20.
     */
    int pageOffset = 0;
    /**
     * True only while the latest successful page held exactly 10 entries; getView clears it before
     * asking for the next page.
     */
    boolean hasMoreResults;
    private String username, password;
    /**
     * Every loaded entry in the order received. The adapter holds this same list, so adding to it
     * and notifying the adapter updates the view.
     */
    ArrayList<PaymentHistoryItem> transactions;
    HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_his);
        loadingIndicator = findViewById(R.id.progress_bar);
        historyList = findViewById(R.id.list_view_his);
        emptyText = findViewById(R.id.no_history);
        emptyText.setText("Your Topup history is empty");
        setupToolbar();
        transactions = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives an empty string, and the empty username is then sent in the request.
        username = preferences.getString("pref_key_username", "");
        password = preferences.getString("pref_key_password", "");
        loadInitialHistory();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_custom);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Topup History");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar's up arrow acts like the back button and leaves this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                    onBackPressed();
                }
            });
    }

    /**
     * Requests one later page at the given offset, a decimal string such as "10", and shows a
     * blocking progress dialog until the server answers.
     */
    private void loadHistory(String offset) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        PaymentRequest request = new PaymentRequest(username, offset, "YOUR_AUTH_KEY");
        TopupService topupService = new TopupService(this);
        topupService.fetchPaymentHistory(request, "https://services.example/api/api_payment_history.php",
                new TopupService.PaymentHistoryCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        progressDialog.dismiss();
                        loadingIndicator.setVisibility(View.GONE);
                        // The empty message appears only if no earlier page loaded, and rows
                        // already shown stay. hasMoreResults was cleared before this request, so
                        // scrolling asks for no further page after an error.
                        emptyText.setVisibility(transactions.size() == 0 ? View.VISIBLE : View.GONE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                RechargeHistoryMTU.this);
                        builder.setMessage("Some" + " Error Occurs!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                        LogDispatcher.instance.info("EE", "onErrorResponse: " + error.getMessage());
                    }

                    @Override
                    public void onResponse(PaymentHistoryResponse response) {
                        progressDialog.dismiss();
                        LogDispatcher.instance.info("Response is:- " + response);
                        if (response.getStatus().equals("success")) {
                            // A page shorter than 10, for example 7 entries, means the server has
                            // nothing beyond it, so paging stops.
                            hasMoreResults = response.getData().size() == 10;
                            // Each page's items are added after the earlier pages' items.
                            transactions.addAll(response.getData());
                            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }
                        // The first response creates the adapter over transactions. Later
                        // responses only notify it.
                        if (adapter == null) {
                            adapter = new HistoryAdapter(transactions, RechargeHistoryMTU.this);
                            historyList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        emptyText.setVisibility(transactions.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Adapter over the activity's transactions list. Besides binding rows, its getView triggers
     * loading of the next page when it reaches the last row.
     */
    class HistoryAdapter extends BaseAdapter {

        ArrayList<PaymentHistoryItem> items;
        private Context context;

        HistoryAdapter(ArrayList<PaymentHistoryItem> items, Context context) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they do not identify entries.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Without an inflater no view is made, and null is returned for the row.
                v = inflater != null ? inflater.inflate(R.layout.recharge_info, parent, false) : null;
            }
            if (v != null) {
                TextView amount = v.findViewById(R.id.amount_recharged);
                TextView date = v.findViewById(R.id.date);
                TextView add_balance = v.findViewById(R.id.description);
                TextView deduct_balance = v.findViewById(R.id.balance_review);
                TextView reg_number = v.findViewById(R.id.NumberRecharged);
                // A recycled row keeps no text from the entry it showed before.
                reg_number.setText("");
                add_balance.setText("");
                deduct_balance.setText("");
                try {
                    PaymentHistoryItem dialerCredit;
                    dialerCredit = items.get(position);
                    LogDispatcher.instance.info("", "getView: " + dialerCredit.getAmount());
                    // Stays 0 when the description matches none of the branches below, so such a
                    // row's amount reads "$ 0.0".
                    double value = 0;
                    if (dialerCredit.getDescription().contains("Topup of USD") || dialerCredit.getDescription().contains("done to mobile number")) {

                        int absolutePosition;
                        String subpart;
                        String result;
                        String description = dialerCredit.getDescription();
                        // The number follows the word "done". For "Topup of USD 5 done to mobile
                        // number 123456", the part from "done" on is "done to mobile number
                        // 123456", and its digits give "+123456". Digits before "done", like the
                        // 5, are dropped.
                        absolutePosition = description.indexOf("done");
                        // A description that has the first phrase but no "done" makes indexOf
                        // return -1 and substring throw, which the catch below absorbs before
                        // amount and date are set.
                        subpart = description.substring(absolutePosition);
                        result = extractDigits(subpart);
                        reg_number.setText("+" + result);
                        value = Double.parseDouble(dialerCredit.getAmount());
                        if (value < 0) {
                            // Negative amounts are shown as positive, so -5.0 becomes 5.0 under
                            // the "Balance Deducted" label.
                            value = (Math.abs(value * (-1)));
                        }
                        // Upper-cases only the first character of the description and keeps the
                        // rest.
                        add_balance.setText(dialerCredit.getDescription().substring(0, 1).toUpperCase() + dialerCredit.getDescription().substring(1));
                        deduct_balance.setText("Balance Deducted: $ " + value);
                        // Deductions are drawn in opaque black, and additions further down in
                        // opaque green.
                        deduct_balance.setTextColor(Color.argb(255, 0, 0, 0));
                    } else if (dialerCredit.getDescription().contains("payment done from coupon")) {

                        int absolutePosition;
                        String subpart;
                        String result;
                        String description = dialerCredit.getDescription();
                        absolutePosition = description.indexOf("done");
                        subpart = description.substring(absolutePosition);
                        result = extractDigits(subpart);
                        value = Double.parseDouble(dialerCredit.getAmount());
                        if (value < 0) {
                            value = (Math.abs(value * (-1)));
                        }
                        // For coupon payments the row's number is the stored username, not digits
                        // from the description.
                        reg_number.setText("+" + username);
                        add_balance.setText("+" + result);
                        // Unlike the deduction line, this shows the amount string as received from
                        // the server, not the absolute value.
                        deduct_balance.setText("Balance Added: $" + dialerCredit.getAmount());
                        deduct_balance.setTextColor(Color.argb(255, 0, 255, 0));
                        add_balance.setText(dialerCredit.getDescription().substring(0, 1).toUpperCase() +
                                dialerCredit.getDescription().substring(1));
                        add_balance.setVisibility(View.VISIBLE);
                    }
                    else if (dialerCredit.getDescription().contains("Payment During New Account") ||
                            dialerCredit.getDescription().equalsIgnoreCase("Payment During New Account")) {
                        reg_number.setText("+" + username);
                        value = Double.parseDouble(dialerCredit.getAmount());
                        if (value < 0) {
                            value = (Math.abs(value * (-1)));
                        }
                        add_balance.setText(dialerCredit.getDescription());
                        deduct_balance.setText("Balance Added: $" + dialerCredit.getAmount());
                        deduct_balance.setTextColor(Color.argb(255, 0, 255, 0));
                        add_balance.setText(dialerCredit.getDescription().substring(0, 1).toUpperCase() +
                                dialerCredit.getDescription().substring(1));
                        add_balance.setVisibility(View.VISIBLE);
                    }
                    // Reached only when the branch above finished without throwing. value is the
                    // absolute amount, printed as a double such as "$ 5.0".
                    amount.setText("$ " + (value));
                    date.setText(dialerCredit.getDate());
                    CommonUtils.logMessage("TopupHistory", "rechargedto.getDescription() :" + dialerCredit.getDescription());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rendering the last row is the signal to fetch more. Clearing hasMoreResults
                // before the request keeps repeated getView calls for that row from sending the
                // same page twice, and the next successful response sets it again.
                if (position == (items.size() - 1)) {
                    if (hasMoreResults) {
                        pageOffset += 10;
                        hasMoreResults = false;
                        // Shows the loading indicator while the page is fetched; the success and
                        // error handlers hide it.
                        loadingIndicator.setVisibility(View.VISIBLE);
                        loadHistory(pageOffset + "");
                    }
                }
            }
            return v;
        }
    }

    /**
     * Removes every non-digit, so "done to 12-34" becomes "1234", and a string without digits
     * gives an empty one.
     */
    private String extractDigits(String result) {
        return result.replaceAll("\\D+", "");
    }

    /**
     * Requests the first page at offset 0 and, like loadHistory, appends the result and creates or
     * refreshes the adapter.
     */
    private void loadInitialHistory() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        PaymentRequest request = new PaymentRequest(username, "0", "YOUR_AUTH_KEY");
        TopupService topupService1 = new TopupService(this);
        topupService1.fetchPaymentHistory(request, "https://services.example/api/api_payment_history.php",
                new TopupService.PaymentHistoryCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        progressDialog.dismiss();
                        // The list is still empty at this point, so the empty message is shown
                        // unconditionally.
                        emptyText.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                RechargeHistoryMTU.this);
                        builder.setMessage("Some" + " Error Occurs!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                        LogDispatcher.instance.info("EE", "onErrorResponse: " + error.getMessage());
                    }

                    @Override
                    public void onResponse(PaymentHistoryResponse response) {
                        progressDialog.dismiss();
                        LogDispatcher.instance.info("Response is:- " + response);
                        // A status other than success adds nothing; the adapter is still created,
                        // and the empty message then shows.
                        if (response.getStatus().equals("success")) {
                            hasMoreResults = response.getData().size() == 10;
                            transactions.addAll(response.getData());
                            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }

                        if (adapter == null) {
                            adapter = new HistoryAdapter(transactions, RechargeHistoryMTU.this);
                            historyList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        emptyText.setVisibility(transactions.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
