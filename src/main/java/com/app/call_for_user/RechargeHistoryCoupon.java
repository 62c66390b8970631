/*
 * Shows the signed-in user's payment history in a list. onCreate reads the username from the
 * default shared preferences and asks TopupService once for the rows at offset "0". The callback
 * appends a successful page to the shared items list. It then creates the HistoryAdapter over that
 * same list on first use, or notifies it afterwards, and shows or hides the empty-history text by
 * the list's size. HistoryAdapter reads each row's description to choose which amount, number and
 * balance texts it fills, using the activity's username and extractDigits.
 */
package com.app.call_for_user;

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
import com.app.dialforyou.Utils.CommonUtils;
import com.app.d_for_u.mtu.topup.PaymentHistoryItem;
import com.app.d_for_u.mtu.topup.PaymentHistoryResponse;
import com.app.d_for_u.mtu.topup.PaymentRequest;
import com.app.d_for_u.mtu.topup.TopupService;

import java.util.ArrayList;

public class RechargeHistoryCoupon extends AppCompatActivity {

    private ListView listView;
    HistoryAdapter adapter;
    /**
     * Rows fetched so far, in server order. The adapter is given this same list object, so rows
     * appended here reach the list view once notifyDataSetChanged runs.
     */
    ArrayList<PaymentHistoryItem> items;
    private String username;
    private String password;
    /**
     * Set true when the last successful page held exactly 10 rows, the page size this screen
     * assumes. For example, a page of 7 rows sets it false.
     */
    boolean hasMore;
    int offset = 0;
    /**
     * Hidden by a successful response if it is still showing.
     */
    ProgressBar progressBar;
    TextView noHistoryView;
    ProgressDialog progressDialog;

    /**
     * Installs the custom toolbar as the action bar, titles it, and makes its up arrow behave like
     * the back button.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_custom);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Recharge History");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }


    /**
     * Requests one page of payment history starting at the given offset string, with a modal
     * "Please Wait..." dialog. The dialog is local to this call, so each request gets its own
     * dialog, and both callbacks dismiss it.
     */
    private void loadHistory(String offset) {
        final ProgressDialog progressDialog = new ProgressDialog(RechargeHistoryCoupon.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // third argument is the API auth key
        PaymentRequest request = new PaymentRequest(username, offset, "YOUR_AUTH_KEY");
        TopupService service = new TopupService(this);
        service.fetchPaymentHistory(request, "https://services.backend.example/app/app_api/api_payment_history.php", new TopupService.PaymentHistoryCallback() {

            @Override
            public void onResponse(PaymentHistoryResponse response) {
                progressDialog.dismiss();
                // Only a status of exactly "success" appends rows. Any other status leaves items
                // unchanged but still runs the adapter and empty-text updates below, so a failed
                // first page still shows the empty-history text.
                boolean flag = response.getStatus().equals("success");
                if (flag) {
                    // A full page of 10 means more rows may follow. Fewer means this was the last
                    // page.
                    hasMore = response.getData().size() == 10;
                    // Each page's rows are added after the earlier pages' rows.
                    items.addAll(response.getData());
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                // The adapter holds items itself, so notifyDataSetChanged shows the added rows.
                if (adapter == null) {
                    adapter = new HistoryAdapter(items, RechargeHistoryCoupon.this);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // With 0 rows after the response the empty text shows; any listed row hides it.
                noHistoryView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                // On a network or server failure, the empty-history text is shown however many
                // rows are already listed, and a non-cancelable alert must be closed with OK.
                progressDialog.dismiss();
                noHistoryView.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(RechargeHistoryCoupon.this);
                builder.setMessage("Some Error Occurs!");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Logs the Volley error message under the "EE" tag.
                app.logging.LogDispatcher.instance.info("EE", "onErrorResponse: " + error.getMessage());
            }
        });


    }

    /**
     * Removes every run of non-digit characters, so "done to mobile number 12-34" becomes "1234",
     * and a string with no digits becomes empty.
     */
    private String extractDigits(String in) {
        return in.replaceAll("\\D+", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views and the item list must exist before loadHistory runs, because its callbacks
        // touch progressBar, listView, noHistoryView and items.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_his);

        progressDialog = new ProgressDialog(RechargeHistoryCoupon.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        progressBar = findViewById(R.id.progress_bar);
        listView = findViewById(R.id.list_view_his);
        noHistoryView = findViewById(R.id.no_history);
        noHistoryView.setText("your recharge history is empty");
        setupToolbar();
        items = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference falls back to an empty string, so the request then carries an empty
        // username.
        String compoundUsername = preferences.getString("pref_key_username", "");
        password = preferences.getString("pref_key_password", "");
        username = compoundUsername;
        // Fetches the first page, whose rows start at offset 0.
        loadHistory("0");
    }

    /**
     * Adapts the activity's payment rows to R.layout.recharge_info views. As an inner class it
     * reads the activity's username and extractDigits directly.
     */
    class HistoryAdapter extends BaseAdapter {

        ArrayList<PaymentHistoryItem> items;
        private Context context;

        HistoryAdapter(ArrayList<PaymentHistoryItem> items, Context context) {
            this.context = context;
            // Keeps the caller's list reference, so rows the activity appends show after
            // notifyDataSetChanged.
            this.items = items;

        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so an id follows the position, not the entry.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given, else inflates a new row. If the inflater
            // service is unavailable, the view stays null and null is returned.
            View view = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.recharge_info, parent, false);
                }
            } else {
                view = convertView;
            }
            if (view != null) {
                TextView amount = view.findViewById(R.id.amount_recharged);
                TextView date = view.findViewById(R.id.date);
                TextView description = view.findViewById(R.id.description);
                TextView balancerevie = view.findViewById(R.id.balance_review);
                TextView numbertorecharged = view.findViewById(R.id.NumberRecharged);

                // A recycled view keeps no text from the entry it showed before.
                numbertorecharged.setText("");
                description.setText("");
                balancerevie.setText("");
                // A non-numeric amount, a null or empty description, or a matched description
                // without "done" throws here and is caught. Fields not yet set stay empty.
                try {
                    PaymentHistoryItem rechargedto = items.get(position);
                    app.logging.LogDispatcher.instance.info("", "getView: " + rechargedto.getAmount());
                    double recharged_amount = 0;
                    // Top-up rows take the digits after the first "done" as the number that was
                    // recharged. For example, "Topup of USD 5 done to mobile number 2348" gives
                    // "+2348", because the "5" comes before "done" and is cut off.
                    if (rechargedto.getDescription().contains("Topup of USD") || rechargedto.getDescription().contains("done to mobile number")) {

                        String value = rechargedto.getDescription().substring(rechargedto.getDescription().indexOf("done"));
                        String phoneNumber = extractDigits(value);
                        numbertorecharged.setText("+" + phoneNumber);
                        // The amount is shown as a positive number, so "-5.0" becomes "Balance
                        // Deducted: $ 5.0".
                        recharged_amount = Double.parseDouble(rechargedto.getAmount());
                        if (recharged_amount < 0) {
                            recharged_amount = Math.abs(recharged_amount);
                        }
                        balancerevie.setText("Balance Deducted: $ " + recharged_amount);
                        balancerevie.setTextColor(Color.argb(255, 0, 0, 0));
                        // Upper-cases only the first character and keeps the rest as sent.
                        String recharged_description = rechargedto.getDescription().substring(0, 1).toUpperCase() + rechargedto.getDescription().substring(1);
                        description.setText(recharged_description);

                    } else if (rechargedto.getDescription().contains("payment done from coupon")) {
                        int index = rechargedto.getDescription().indexOf("done");
                        String value = rechargedto.getDescription().substring(index);
                        String phoneNumber = extractDigits(value);
                        recharged_amount = Double.parseDouble(rechargedto.getAmount());
                        if (recharged_amount < 0) {
                            recharged_amount = Math.abs(recharged_amount * -1.0);
                        }
                        numbertorecharged.setText("+" + username);
                        description.setText("+" + phoneNumber);
                        balancerevie.setText("Balance Added: $" + rechargedto.getAmount());
                        balancerevie.setTextColor(Color.argb(255, 0, 255, 0));
                        String recharged_description = rechargedto.getDescription().substring(0, 1).toUpperCase() + rechargedto.getDescription().substring(1);
                        description.setText(recharged_description);
                        description.setVisibility(View.VISIBLE);
                    } else if ((rechargedto.getDescription().contains("Payment During New Account")) || rechargedto.getDescription().equalsIgnoreCase(("Payment During New Account"))) {
                        numbertorecharged.setText("+" + username);
                        recharged_amount = Double.parseDouble(rechargedto.getAmount());
                        if (recharged_amount < 0) {
                            recharged_amount = Math.abs(recharged_amount * -1.0);
                        }
                        description.setText(rechargedto.getDescription());
                        balancerevie.setText("Balance Added: $" + rechargedto.getAmount());
                        balancerevie.setTextColor(Color.argb(255, 0, 255, 0));
                        String recharged_description = rechargedto.getDescription().substring(0, 1).toUpperCase() + rechargedto.getDescription().substring(1);
                        description.setText(recharged_description);
                        description.setVisibility(View.VISIBLE);
                    }
                    // A row that matches no branch shows "$ 0.0" and its date only.
                    amount.setText("$ " + recharged_amount);
                    // Shows the date string exactly as the server sent it.
                    date.setText(rechargedto.getDate());
                    CommonUtils.logMessage("KESTREL", "rechargedto.getDescription() :" + rechargedto.getDescription());


                } catch (Exception e) {
                    // After a failure, the row keeps whatever was set before the exception, and
                    // the view is still returned.
                    e.printStackTrace();
                }

            }
            return view;
        }
    }

}
