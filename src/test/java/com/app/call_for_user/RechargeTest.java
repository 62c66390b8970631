/*
 * Drives the recharge screens under Robolectric against the local backend that AppTest's
 * backend(...) starts, with any extra pipe-separated rows passed to it. The drawer test follows
 * intents from the main screen to the recharge menu and on to its three targets. The top-up test
 * walks one TopUpActivity through every validation message, a paid top-up, a refused one and a
 * reset. It temporarily switches the stored username to a low-balance account and switches it back
 * before the activity is destroyed. The history tests check row text, paging by ten and error
 * alerts. The helpers dialogMessage and follow both consume Robolectric's latest-dialog and
 * next-started-activity state, so each call must come right after the click it checks.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.d_for_u.mtu.RechargeHistoryMTU;
import com.app.d_for_u.mtu.TopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;


/** The recharge menu, mobile top-up and the histories. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends AppTest {
    /**
     * Fails with ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the top-up screen's own dialog once it shows. */
    private static String dialogMessage() throws Exception {
        // The check on tv_dialog_message picks out the top-up screen's custom dialog, so a plain
        // alert showing at the same time does not end the wait.
        assertTrue(Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_message) != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = text(dialog.getWindow().getDecorView(), R.id.tv_dialog_message);
        // Closing the dialog means a later call cannot return at once on this same dialog, because
        // the wait requires isShowing.
        dialog.findViewById(R.id.imageView_custom_dialog_close).performClick();
        return message;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the oldest launch
     * not yet taken. The activity is then built from that same intent so that its extras reach the
     * new screen.
     */
    private static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void theDrawerOpensRechargeWhichLeadsToTopUpAndTheHistories() throws Exception {
        backend();
        MainActivity main = Backend.startRegistered();
        main.findViewById(R.id.navigation_recharge).performClick();
        RechargeActivity recharge = follow(main, RechargeActivity.class);
        recharge.findViewById(R.id.recharge_topup).performClick();
        // Each click is checked before the next one, because every getNextStartedActivity call
        // takes one queued launch.
        assertEquals(TopUpActivity.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
        recharge.findViewById(R.id.recharge_history_coupon).performClick();
        assertEquals(RechargeHistoryCoupon.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
        recharge.findViewById(R.id.recharge_history_main).performClick();
        assertEquals(RechargeHistoryMain.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTopUpLooksUpTheOperatorDeductsTheAmountAndRefreshesTheBalance() throws Exception {
        // Adds a second account, 919800000002, whose small balance is used further down to make a
        // top-up fail.
        backend("account|919800000002|poor|0.10");
        Backend.startRegistered();
        ActivityController<TopUpActivity> controller = Robolectric.buildActivity(TopUpActivity.class).setup();
        TopUpActivity topUp = controller.get();
        View root = topUp.getWindow().getDecorView();

        // With an empty number, both submit and a tap on the country field stop at a message
        // before any lookup.
        topUp.findViewById(R.id.bt_submit).performClick();
        assertTrue(Backend.await(() -> Backend.showsText(root, "Mobile Number is empty!")));
        topUp.findViewById(R.id.et_country).performClick();
        assertTrue(Backend.await(() -> Backend.showsText(root, "Please Enter Mobile No!")));

        ((EditText) topUp.findViewById(R.id.et_mobile_number)).setText("123");
        // With a number but no country yet, opening the amount list is refused. The following
        // country tap then looks up "123", which fails as an invalid number.
        topUp.findViewById(R.id.tv_amount).performClick();
        assertTrue(Backend.await(() -> Backend.showsText(root, "Please Enter Country!")));
        topUp.findViewById(R.id.et_country).performClick();
        assertEquals("Please Enter Valid Number.", dialogMessage());

        ((EditText) topUp.findViewById(R.id.et_mobile_number)).setText("919812345678");
        topUp.findViewById(R.id.et_country).performClick();
        // A valid number fills both the operator and the country from the lookup, so the wait
        // covers both.
        assertTrue(Backend.await(() -> "Airtel".equals(text(root, R.id.et_operator))));
        assertEquals("India", text(root, R.id.et_country));

        topUp.findViewById(R.id.tv_amount).performClick();
        AlertDialog amounts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = amounts.findViewById(R.id.list_view_mtu_amount);
        // The list's second entry (position 1) is "50". Selecting it and confirming writes it to
        // tv_amount and shows the deduction for that amount.
        assertEquals("50", text(list.getAdapter().getView(1, null, list), R.id.tv_mtu_amount));
        list.performItemClick(null, 1, 1);
        amounts.findViewById(R.id.tv_mtu_confirm).performClick();
        assertEquals("50", text(root, R.id.tv_amount));
        assertEquals("Amount of $0.65 will be deducted from your balance.", text(root, R.id.tv_deducted_bal));

        topUp.findViewById(R.id.bt_submit).performClick();
        // After a successful recharge, the number and amount fields are cleared, as the next two
        // lines confirm.
        assertEquals("Recharge done Successfully!", dialogMessage());
        assertEquals("", text(root, R.id.et_mobile_number));
        assertEquals("", text(root, R.id.tv_amount));

        // A short balance is refused.
        ((EditText) topUp.findViewById(R.id.et_mobile_number)).setText("919812345678");
        topUp.findViewById(R.id.et_country).performClick();
        assertTrue(Backend.await(() -> "Airtel".equals(text(root, R.id.et_operator))));
        Backend.setting("pref_key_username", "919800000002");
        // The new lookup's amount must be chosen again.
        topUp.findViewById(R.id.tv_amount).performClick();
        // Confirming without picking an entry gives a toast and leaves the amount empty, and
        // submit then refuses with the same text on screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_mtu_confirm).performClick();
        assertEquals("Please Select Amount!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(root, R.id.tv_amount));
        topUp.findViewById(R.id.bt_submit).performClick();
        assertTrue(Backend.await(() -> Backend.showsText(root, "Please Select Amount!")));
        topUp.findViewById(R.id.tv_amount).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view_mtu_amount)).performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_mtu_confirm).performClick();
        topUp.findViewById(R.id.bt_submit).performClick();
        assertEquals("Recharge Not done!", dialogMessage());
        Backend.setting("pref_key_username", "919800000001");

        // Reset empties the operator field, and the history link opens the MTU history.
        topUp.findViewById(R.id.tv_reset).performClick();
        assertEquals("", text(root, R.id.et_operator));
        topUp.findViewById(R.id.tv_recharge_history).performClick();
        assertEquals(RechargeHistoryMTU.class.getName(), shadowOf(topUp).getNextStartedActivity().getComponent().getClassName());

        // Destroying the activity is followed by waiting on the menu balance, which must show the
        // balance left after this test's single successful top-up.
        controller.pause().stop().destroy();
        assertTrue(Backend.await(() -> "$24.35".equals(Backend.menuText(R.id.balance))));
    }

    @Test
    public void historiesShowTheRowsAndPageByTen() throws Exception {
        // Twelve extra rows. Indexes 0–9 are history rows for the main account, with days i % 9 +
        // 1 (i = 9 gives day 01 again) and descriptions "…coupon 900" to "…coupon 909". Index 0 is
        // then replaced by a top-up row. Indexes 10–11 add a coupon-only account with one payment.
        String[] extra = new String[12];
        for (int i = 0; i < 10; i++)
            extra[i] = "history|919800000001|2026-04-0" + (i % 9 + 1) + " 10:00:00|2.00|payment done from coupon 90" + i;
        extra[0] = "history|919800000001|2026-04-01 09:00:00|-0.65|Topup of USD 0.65 done to mobile number 919812345678";
        extra[10] = "account|919800000003|coupon|3.00";
        extra[11] = "history|919800000003|2026-04-01 10:00:00|3.00|payment done from coupon 1234";
        backend(extra);
        Backend.signIn("919800000001", "demo1234");

        RechargeHistoryMain main = Robolectric.buildActivity(RechargeHistoryMain.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_his);
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
        View coupon = list.getAdapter().getView(0, null, list);
        // Row 0 is the i = 9 entry. Its stored "payment done from coupon 909" appears with a
        // capital P, and the number appears with a leading "+".
        assertEquals("Balance Added: $2.00", text(coupon, R.id.balance_review));
        assertEquals("+919800000001", text(coupon, R.id.NumberRecharged));
        assertEquals("Payment done from coupon 909", text(coupon, R.id.description));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());

        // The last row asks for the next ten, which are shown after the first.
        list.getAdapter().getView(9, null, list);
        assertEquals(10, main.offset);
        assertTrue(Backend.await(() -> list.getAdapter().getCount() == 13));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(main.hasMore);
        assertEquals("Payment During New Account", text(list.getAdapter().getView(12, null, list), R.id.description));

        // The MTU history pages the same way, ten rows and then 13.
        RechargeHistoryMTU mtu = Robolectric.buildActivity(RechargeHistoryMTU.class).setup().get();
        ListView mtuList = mtu.findViewById(R.id.list_view_his);
        assertTrue(Backend.await(() -> mtuList.getAdapter() != null && mtuList.getAdapter().getCount() == 10));
        mtuList.getAdapter().getView(9, null, mtuList);
        assertTrue(Backend.await(() -> mtuList.getAdapter().getCount() == 13));

        // An account with coupon payments only.
        Backend.signIn("919800000003", "coupon");
        RechargeHistoryCoupon couponHistory = Robolectric.buildActivity(RechargeHistoryCoupon.class).setup().get();
        ListView couponList = couponHistory.findViewById(R.id.list_view_his);
        assertTrue(Backend.await(() -> couponList.getAdapter() != null && couponList.getAdapter().getCount() == 1));
        assertEquals("Payment done from coupon 1234", text(couponList.getAdapter().getView(0, null, couponList), R.id.description));
        // With one row present, the no_history view stays hidden.
        assertEquals(View.GONE, couponHistory.findViewById(R.id.no_history).getVisibility());

        // A reply that is not JSON is an error, as is no reply.
        HttpServer page = Backend.serverAnswering("<html>Error</html>");
        Robolectric.buildActivity(RechargeHistoryMTU.class).setup();
        assertTrue(Backend.await(() -> "Some Error Occurs!".equals(Backend.alertMessage())));
        page.stop(0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Nothing listens on port 1 of the loopback address, so the request gets no reply at all.
        Backend.setting("pref_key_server", "http://127.0.0.1:1");
        Robolectric.buildActivity(RechargeHistoryMain.class).setup();
        assertTrue(Backend.await(() -> "Some Error Occurs!".equals(Backend.alertMessage())));
    }

    @Test
    public void historyRowsTellTopUpsCouponsAndNewAccounts() throws Exception {
        // One extra row gives the MTU history four entries for this account, three of them already
        // held by the backend.
        backend("history|919800000001|2026-03-05 08:00:00|2.00|Refund of a failed call");
        Backend.signIn("919800000001", "demo1234");
        RechargeHistoryMTU mtu = Robolectric.buildActivity(RechargeHistoryMTU.class).setup().get();
        ListView list = mtu.findViewById(R.id.list_view_his);
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        View topUp = list.getAdapter().getView(1, null, list);
        assertEquals("+919812345678", text(topUp, R.id.NumberRecharged));
        // Top-up rows format the amount as "$ 1.3", with a space and no fixed decimals. Coupon and
        // new-account rows use "$20.00".
        assertEquals("Balance Deducted: $ 1.3", text(topUp, R.id.balance_review));
        assertEquals("$ 1.3", text(topUp, R.id.amount_recharged));
        // A recycled row shows nothing of the entry it showed before.
        View other = list.getAdapter().getView(0, topUp, list);
        assertEquals("", text(other, R.id.NumberRecharged));
        assertEquals("", text(other, R.id.balance_review));
        View coupon = list.getAdapter().getView(2, null, list);
        assertEquals("Balance Added: $20.00", text(coupon, R.id.balance_review));
        View newAccount = list.getAdapter().getView(3, null, list);
        assertEquals("Payment During New Account", text(newAccount, R.id.description));
        assertEquals("Balance Added: $5.00", text(newAccount, R.id.balance_review));
        assertEquals("+919800000001", text(newAccount, R.id.NumberRecharged));
    }
}
