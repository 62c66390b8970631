/*
 * Drives a mobile top-up screen: the user types a number, taps the country or operator field to
 * look up the operator and its rate list from a remote endpoint, picks an amount in a dialog, and
 * submits a recharge request. fetchAmounts fills country, operator and three parallel rate arrays;
 * showAmountDialog stores the tapped local amount in selected and its index in
 * selectedAmountIndex; submitRecharge then sends the deduction at that index together with
 * selected. Editing the number blanks the looked-up fields, and a successful recharge sets
 * rechargeDone so onDestroy refreshes account state.
 */
package com.app.d_for_u.mtu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.LogDispatcher;

import com.android.volley.VolleyError;
import com.app.call_for_user.MainActivity;
import com.app.call_for_user.R;
import com.app.d_for_u.mtu.topup.RechargeRequest;
import com.app.d_for_u.mtu.topup.NumberRequest;
import com.app.d_for_u.mtu.topup.OperatorResponse;
import com.app.d_for_u.mtu.topup.TopupResponse;
import com.app.d_for_u.mtu.topup.TopupService;
import com.app.dialforyou.Utils.CommonUtils;
import com.app.proxy.AppState;
import com.app.proxy.ProvisionParser;

import java.util.ArrayList;
import java.util.Arrays;

public class TopUpActivity extends AppCompatActivity implements TextWatcher {

    private EditText mobileNumberField;
    private TextView countryView, operatorView, resetView;
    private TextView historyView;
    private Button submitButton;
    private Toolbar toolbar;
    private TextView amountView;
    private TextView deductedView;
    /**
     * Parallel arrays filled by fetchAmounts, one slot per rate: index i in each refers to the
     * same rate, so an index taken from a tap on localAmounts picks the matching deduction.
     */
    private String[] localAmounts;
    private String[] deductAmounts;
    private String[] paypalAmounts;

    private String operator;
    private String country;

    /**
     * Index into the rate arrays for the chosen amount; assigned only by a tap in the amount
     * dialog and read only together with selected.
     */
    private int selectedAmountIndex;
    /**
     * Local amount last tapped in the amount dialog; null before any tap and reset to null by each
     * successful lookup, and submitButtonClick refuses to submit while it is null.
     */
    private String selected;

    private ArrayList<String> list;
    private ArrayAdapter<String> adapter;
    /**
     * Set once a recharge succeeds; onDestroy reads it to decide whether to refresh account state.
     */
    private boolean rechargeDone = false;

    /**
     * Used by the reset link and after a successful recharge; it also empties the number field,
     * which itself fires afterTextChanged. selected is left as is, but with the country blank
     * submitButtonClick stops before using it until a new lookup resets it.
     */
    private void clearFields() {
        mobileNumberField.setText("");
        operatorView.setText("");
        countryView.setText("");
        amountView.setText("");
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        deductedView.setText("");
    }

    /**
     * Shows a non-cancelable dialog whose close icon is the only way to dismiss it; the title and
     * message fill two text views of the custom layout.
     */
    private void showMessageDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Set after show so only the custom layout draws, without the default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (view != null) {
            ImageView imageViewCustomDialogClose = view
                    .findViewById(R.id.imageView_custom_dialog_close);
            TextView tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
            TextView tv_dialog_msg = view.findViewById(R.id.tv_dialog_message);
            tv_dialog_title.setText(title);
            tv_dialog_msg.setText(message);

            imageViewCustomDialogClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Lists localAmounts through an AmountAdapter; the amount and deduction labels change only on
     * confirm.
     */
    private void showAmountDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.mtu_amount_dialog, null);
        builder.setView(view);

        ListView listView = view.findViewById(R.id.list_view_mtu_amount);
        final TextView cancel = view.findViewById(R.id.tv_mtu_cancel);
        final TextView confirm = view.findViewById(R.id.tv_mtu_confirm);

        final AmountAdapter adapter = new AmountAdapter(this, localAmounts);
        listView.setAdapter(adapter);

        // A tap writes the amount and its index straight into the activity fields before confirm,
        // and cancel does not undo them, so a later submit still uses the tapped amount.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = localAmounts[position];
                selectedAmountIndex = position;

                adapter.setSelectedPosition(position);
            }
        });

        // The cancel and confirm handlers below close over dialog, so it is created before they
        // are attached.
        final AlertDialog dialog = builder.create();
        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selected survives from earlier dialogs of the same lookup, so confirming
                // without a tap reuses the last choice.
                if (selected != null && !selected.isEmpty()) {
                    amountView.setText(selected);
                    // Example: with deductAmounts of "5.00" and "10.00" and index 1, the label
                    // reads "Amount of $10.00 will be deducted from your balance."
                    String deducted = "Amount of " + "$" + deductAmounts[selectedAmountIndex] + " will be deducted from your balance.";
                    deductedView.setText(deducted);
                } else {
                    Toast.makeText(TopUpActivity.this, "Please Select Amount!", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed so the keyboard is hidden on that path
     * as well.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Mobile Topup");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void bindViews() {
        mobileNumberField = findViewById(R.id.et_mobile_number);
        countryView = findViewById(R.id.et_country);
        operatorView = findViewById(R.id.et_operator);
        resetView = findViewById(R.id.tv_reset);
        historyView = findViewById(R.id.tv_recharge_history);
        submitButton = findViewById(R.id.bt_submit);
        toolbar = findViewById(R.id.toolbar_custom);
        amountView = findViewById(R.id.tv_amount);
        deductedView = findViewById(R.id.tv_deducted_bal);

        // The activity itself is the watcher, so every edit of the number runs afterTextChanged.
        mobileNumberField.addTextChangedListener(this);
    }

    /**
     * Sends the user name saved in default preferences (empty if absent), the trimmed number, the
     * deduction and local amount at the chosen index, and the operator and country from the last
     * lookup.
     */
    private void submitRecharge() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Requesting Please Wait...");
        progressDialog.show();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an empty string when no user name has been saved.
        String username = preferences.getString("pref_key_username", "");

        RechargeRequest rechargeRequest = new RechargeRequest(username,
                mobileNumberField.getText().toString().trim(), "AUTH_KEY_PLACEHOLDER",
                deductAmounts[selectedAmountIndex], selected,
                operator, country);

        final TopupService topupService = new TopupService(this);
        topupService.submitTopup(rechargeRequest, "https://services.backend.example/app/app_api/api_topup2.php", new TopupService.TopupCallback() {
            @Override
            public void onError(VolleyError error) {
                LogDispatcher.instance.info("onError", "onErrorResponse: " + error.getMessage());
                progressDialog.dismiss();
                // Network or server errors only log and show a generic dialog; the form keeps its
                // values so the user can submit again.
                showMessageDialog("Oops.", "Some Error Occurs.");
            }

            @Override
            public void onResponse(TopupResponse response) {
                progressDialog.dismiss();
                LogDispatcher.instance.info("Response is:- " + response);
                try {
                    System.out.println("onResponse: " + response.getStatus());
                    // Fields are cleared only on success, so after "failure" the user can retry
                    // with the same entries; any other status shows no dialog at all.
                    if (response.getStatus().equals("success")) {
                        showMessageDialog("Successful.", "Recharge done Successfully!");
                        // Stays true for the rest of the activity's life, even if later attempts
                        // fail.
                        rechargeDone = true;
                        clearFields();
                    } else if (response.getStatus().equals("failure")) {
                        showMessageDialog("Unsuccessful", "Recharge Not done!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks up the operator and rates for the trimmed number; the non-cancelable progress dialog
     * blocks further taps until a callback dismisses it.
     */
    private void fetchAmounts() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Fetching Data...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        NumberRequest rechargernumber = new NumberRequest(
                mobileNumberField.getText().toString().trim(),
                "AUTH_KEY_PLACEHOLDER");

        TopupService topupService = new TopupService(this);
        topupService.fetchOperators(rechargernumber, "https://services.backend.example/app/app_api/api_topup.php", new TopupService.OperatorCallback() {
            @Override
            public void onError(VolleyError error) {
                progressDialog.dismiss();
                showMessageDialog("Try Again", "Some Error Occurs.");
            }

            @Override
            public void onResponse(OperatorResponse response) {
                progressDialog.dismiss();
                LogDispatcher.instance.info("Response is:- " + response);
                try {
                    if (response.getStatus().equals("success")) {
                        int rates = response.getTotal();
                        country = response.getCountry();
                        operator = response.getOperator();

                        // Each array gets getTotal() slots and the loop copies each rate's local,
                        // deduct and PayPal values into the same index, e.g. rate 0 into slot 0 of
                        // all three.
                        localAmounts = new String[rates];
                        deductAmounts = new String[rates];
                        paypalAmounts = new String[rates];

                        for (int i = 0; i < response.getRates().size(); i++) {
                            localAmounts[i] = response.getRates().get(i).getLocal();
                            deductAmounts[i] = response.getRates().get(i).getDeduct();
                            paypalAmounts[i] = response.getRates().get(i).getDeductPaypal();
                        }
                        list = new ArrayList<String>(Arrays.asList(localAmounts));
                        // A choice from an earlier lookup does not index the new rates.
                        selected = null;
                        // Filling countryView is what unlocks the amount dialog and submit, both
                        // of which require it non-empty.
                        countryView.setText(country);
                        operatorView.setText(operator);

                    } else if (response.getStatus().contains("MSISDN out of range") || response.getStatus().equals("Invalid length of destination MSISDN")) {
                        // on failure the status carries the server's error text
                        showMessageDialog("Oops!", "Please Enter Valid Number.");
                    } else {
                        // Every status other than success and the two number-length errors lands
                        // here.
                        showMessageDialog("Oops!", "Some Error Occurs.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change to the number invalidates the last lookup, so the looked-up and chosen values
        // are blanked; with the country empty again, tapping the country field fetches anew.
        operatorView.setText("");
        countryView.setText("");
        amountView.setText("");
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        deductedView.setText("");
    }

    /**
     * Hides the soft keyboard for the window holding the given view; does nothing if the input
     * service is unavailable.
     */
    public void hideKeyBoard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Hiding first keeps the keyboard from staying up over the screen being returned to.
        hideKeyBoard(mobileNumberField);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        bindViews();
        setupToolbar();

        // Fetches only when a number is entered and the country is still empty; once a lookup has
        // filled it, taps do nothing until the number changes or reset is used.
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard(mobileNumberField);
                if (!mobileNumberField.getText().toString().trim().isEmpty()) {
                    if (!countryView.getText().toString().trim().isEmpty()) {
                        return;
                    } else {
                        if (CommonUtils.isNetworkAvailable(TopUpActivity.this)) {
                            fetchAmounts();
                        } else {
                            CommonUtils.showSnackbar(TopUpActivity.this, view, "Internet Connection Not Available!");
                        }
                    }
                } else {
                    CommonUtils.showSnackbar(TopUpActivity.this, view, "Please Enter Mobile No!");
                }
            }
        });

        // The reverse of the country check: it refetches only when a country is already shown, so
        // a repeat lookup for the same number goes through here; with no number it returns without
        // any message.
        operatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard(mobileNumberField);
                if (!mobileNumberField.getText().toString().trim().isEmpty()) {
                    if (!countryView.getText().toString().trim().isEmpty()) {
                        if (CommonUtils.isNetworkAvailable(TopUpActivity.this)) {
                            fetchAmounts();
                        } else {
                            CommonUtils.showSnackbar(TopUpActivity.this, view, "Internet Connection Not Available!");
                        }
                    } else {
                        return;
                    }
                }
            }
        });

        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isNetworkAvailable(TopUpActivity.this)) {
                    // The history screen is opened only when a network is available, otherwise a
                    // snackbar is shown instead.
                    startActivity(new Intent(TopUpActivity.this, RechargeHistoryMTU.class));
                } else {
                    CommonUtils.showSnackbar(TopUpActivity.this, view, "Internet Not Available!");
                }
            }
        });
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFields();
            }
        });

        // The amount dialog needs a completed lookup, detected by a non-empty country field,
        // because localAmounts is filled only by fetchAmounts.
        amountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard(mobileNumberField);
                if (!mobileNumberField.getText().toString().trim().isEmpty()) {
                    if (!countryView.getText().toString().trim().isEmpty()) {
                        showAmountDialog();
                    } else {
                        CommonUtils.showSnackbar(TopUpActivity.this, view, "Please Enter Country!");
                    }
                } else {
                    CommonUtils.showSnackbar(TopUpActivity.this, view, "Please Enter Mobile no!");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // refresh account state after a successful recharge
        if (rechargeDone) {
            // Runs only after a successful recharge: clears the pin-changed flag, refreshes the
            // app state and updates the main menu before the activity goes away.
            ProvisionParser.pinChanged = false;
            new AppState().refresh();
            MainActivity.updateMenuStatus();
        }
        // Hides the keyboard tied to the number field before the window is torn down.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mobileNumberField.getWindowToken(), 0);
        }
        super.onDestroy();
    }

    /**
     * Checks number, country, operator, amount, then network, in that order, and reports only the
     * first that fails.
     */
    public void submitButtonClick(View view) {
        if (!mobileNumberField.getText().toString().trim().isEmpty()) {
            if (!countryView.getText().toString().trim().isEmpty()) {
                if (!operatorView.getText().toString().trim().isEmpty()) {
                    // selected stays null until a rate is tapped after the latest lookup, so this
                    // also blocks submitting an amount chosen for an earlier number.
                    if (selected == null) {
                        CommonUtils.showSnackbar(TopUpActivity.this, view, "Please Select Amount!");
                    } else if (CommonUtils.isNetworkAvailable(TopUpActivity.this)) {
                        submitRecharge();
                    } else {
                        CommonUtils.showSnackbar(TopUpActivity.this, view, " No Internet Connection!");
                    }
                } else {
                    CommonUtils.showSnackbar(TopUpActivity.this, view, "Operator field is empty!");
                }
            } else {
                CommonUtils.showSnackbar(TopUpActivity.this, view, "Country field is empty!");
            }
        } else {
            CommonUtils.showSnackbar(TopUpActivity.this, view, "Mobile Number is empty!");
        }
    }
}
