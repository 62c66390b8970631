/*
 * A menu screen with three buttons, each opening its own activity. This activity is the click
 * listener for all three, and onClick tells them apart by view id.
 */
package com.app.call_for_user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.app.d_for_u.mtu.TopUpActivity;

/**
 * The recharge menu: mobile top-up, and the coupon and payment histories.
 */
public class RechargeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Listeners are registered after setContentView, because findViewById finds only views of
        // the layout already inflated.
        findViewById(R.id.recharge_topup).setOnClickListener(this);
        findViewById(R.id.recharge_history_coupon).setOnClickListener(this);
        findViewById(R.id.recharge_history_main).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A view with any other id matches no case and nothing happens; the three ids registered
        // in onCreate each start one activity.
        switch (view.getId()) {
            case R.id.recharge_topup:
                startActivity(new Intent(this, TopUpActivity.class));
                break;
            case R.id.recharge_history_coupon:
                startActivity(new Intent(this, RechargeHistoryCoupon.class));
                break;
            case R.id.recharge_history_main:
                startActivity(new Intent(this, RechargeHistoryMain.class));
                break;
        }
    }
}
