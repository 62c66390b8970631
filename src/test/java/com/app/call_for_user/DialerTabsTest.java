/*
 * Exercises the three dialer tabs against the backend: call_log rows are written straight into
 * CallLogDatabase with logCall, contacts come from DeviceContacts, and each test starts a
 * registered MainActivity and works the views, the tab pager and the dialogs. Tab 0 holds the call
 * log, tab 1 the dialpad and tab 2 the contacts, as the tests switch to them. The last test
 * removes the dialer while backend replies are still due.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The dialpad, call log and contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class DialerTabsTest extends AppTest {

    @Before
    public void startBackend() throws Exception {
        backend();
    }

    private static String digits(MainActivity main) {
        return ((EditText) main.findViewById(R.id.digits)).getText().toString();
    }

    /**
     * The fragment the static viewPager's adapter holds at this position; viewPager is null once
     * the dialer fragment is gone.
     */
    private static android.support.v4.app.Fragment page(int position) {
        return ((DialerFragment.TabPagerAdapter) DialerFragment.viewPager.getAdapter()).getFragment(position);
    }

    private void logCall(String number, int type, int daysAgo) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("call_type", type);
        row.put("duration", "00:42");
        // The row's time is daysAgo days back plus type + 1 seconds, so rows of one day still
        // differ: with type 0 a row is 1 s old, with type 2 it is 3 s old and sorts after it.
        row.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 1000L * (type + 1))));
        new CallLogDatabase(app).getWritableDatabase().insert("call_logs", null, row);
    }

    @Test
    public void theDialpadTypesDeletesLooksUpCreditAndDials() throws Exception {
        Backend.setting("pref_key_ivr", "18005550100");
        // An outgoing row two days old and an incoming one a day old; the dialpad should offer the
        // outgoing one although it is older.
        logCall("447700900111", 0, 2);
        logCall("447700900222", 1, 1);
        MainActivity main = Backend.startRegistered();

        main.findViewById(R.id.dialpad_floating_action_button).performClick();
        // With nothing typed, the button fills in the last outgoing number instead of dialing.
        assertEquals("the last outgoing number", "447700900111", digits(main));
        main.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits(main));

        // Clears tones recorded earlier so the count below covers just these three key presses.
        ShadowToneGenerator.reset();
        for (int key : new int[]{R.id.nine, R.id.one, R.id.five})
            main.findViewById(key).performClick();
        assertEquals("915", digits(main));
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        main.findViewById(R.id.deleteButton).performClick();
        assertEquals("91", digits(main));
        TextView credit = main.findViewById(R.id.rate_country);
        // Typing 91 brings a credit lookup from the backend; 1250 minutes is what $25.00 gives at
        // the 0.02 a minute charged in CallsTest.
        assertTrue(Backend.await(() -> "1250  Minutes Remaining".equals(credit.getText().toString()) && credit.isShown()));
        assertTrue(Backend.await(() -> Backend.showsText(main.findViewById(R.id.dialpad_footer).getRootView(), "Server B")));

        main.findViewById(R.id.dialpad_add_contact).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        // The add-contact intent carries the typed digits as its phone extra.
        assertEquals("91", add.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());

        // Long-pressing zero dials the IVR number set above and leaves the typed digits alone.
        main.findViewById(R.id.zero).performLongClick();
        assertTrue(Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals("18005550100", shadowOf(main).getNextStartedActivity().getStringExtra("number"));
        assertEquals("91", digits(main));
    }

    @Test
    public void theCallLogShowsHeadersAndIconsAndSelectsAndDeletes() throws Exception {
        // Rows newest first: 1001 and 1002 today, 1003 yesterday, 1004 three days back, 1005 ten
        // and 1006 forty days back.
        logCall("1001", 0, 0);
        logCall("1002", 2, 0);
        logCall("1003", 1, 1);
        logCall("1004", 3, 3);
        logCall("1005", 0, 10);
        logCall("1006", 0, 40);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = Backend.startRegistered();
        DialerFragment.viewPager.setCurrentItem(0);
        ListView list = main.findViewById(R.id.call_log_list);
        // The list fills only after the tab loads, so the count is polled.
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));

        String[] headers = new String[6];
        for (int i = 0; i < 6; i++) {
            TextView header = list.getAdapter().getView(i, null, list).findViewById(R.id.call_log_header);
            headers[i] = header.getVisibility() == View.VISIBLE ? header.getText().toString() : "";
        }
        // A header shows only on the first row of each group, so 1002 shares Today, and the 40-day
        // row shows none.
        assertEquals("[Today, , Yesterday, Last Week, Last Month, ]", java.util.Arrays.toString(headers));
        // Rows 0 to 3 are types 0, 2, 1 and 3, so these are the icons for outgoing, missed,
        // incoming and type 3.
        int[] icons = {R.drawable.ic_call_outgoing_holo_dark, R.drawable.ic_call_missed_holo_dark,
                R.drawable.ic_call_incoming_holo_dark, R.drawable.ic_call_holo_disconnected_dark};
        for (int i = 0; i < 4; i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.call_log_call_type);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Tapping a row copies its number to the dialpad and switches to tab 1.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals("1003", digits(main));
        assertEquals(1, DialerFragment.viewPager.getCurrentItem());

        android.widget.ListAdapter before = list.getAdapter();
        DialerFragment.viewPager.setCurrentItem(0);
        // Coming back to the tab loads the list again with a new adapter, which the reference
        // check detects.
        assertTrue("reloaded", Backend.await(() -> list.getAdapter() != before));
        CallLogFragment log = (CallLogFragment) page(0);
        // Calling the long-click listener directly opens the contextual action mode with row 1
        // selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        assertTrue(log.actionMode != null);
        log.actionMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        assertEquals("Delete 1 record?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper pass runs the delete and posts its toast.
        Backend.await(() -> true);
        assertEquals("1 record deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.await(() -> list.getAdapter().getCount() == 5));
        // The action mode closes once the delete is done.
        assertNull(log.actionMode);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        log.actionMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        // Select all checks each of the five remaining rows.
        assertEquals(5, list.getCheckedItemCount());

        // A row written without a time gets the current one.
        ContentValues undated = new ContentValues();
        undated.put("number", "1007");
        // Only number is set; the check below asks just for a non-null date_time, not its value.
        long rowId = new CallLogDatabase(app).getWritableDatabase().insert("call_logs", null, undated);
        try (android.database.Cursor c = new CallLogDatabase(app).getReadableDatabase()
                .rawQuery("SELECT date_time FROM call_logs WHERE _id = ?", new String[]{String.valueOf(rowId)})) {
            assertTrue(c.moveToFirst() && c.getString(0) != null);
        }
    }

    @Test
    public void contactsListFilterFoldAndDialCleanedNumbers() throws Exception {
        // Ann is given twice with one number, so four rows fold into three list entries; the
        // numbers carry spaces, brackets, dashes, a plus and a star.
        DeviceContacts.install("Ann", "+1 (555) 010-2*3", "Ann", "+1 (555) 010-2*3", "Bob", "+44 7700 900123", "Annie", "0123");
        MainActivity main = Backend.startRegistered();
        DialerFragment.viewPager.setCurrentItem(2);
        ListView list = main.findViewById(R.id.contact_list);
        assertTrue(Backend.await(() -> list.getAdapter().getCount() == 3));

        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ann", false);
        // "ann" matches Ann and Annie but not Bob.
        assertTrue(Backend.await(() -> list.getAdapter().getCount() == 2));
        assertEquals("Ann", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_name)).getText().toString());

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The dialed number keeps the digits and the star and drops the plus, spaces, brackets and
        // dashes.
        assertEquals("15550102*3", digits(main));

        // A new contacts page without READ_CONTACTS asks for it, and the grant reaches the page.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Rebuilds the main layout, so a new contacts page is created and checks the permission.
        main.showMainLayout();
        assertTrue(Backend.await(() -> shadowOf(main).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer permission requests itself, so the test calls the callback
        // with the granted result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The view is fetched again because the layout was rebuilt.
        ListView reloaded = main.findViewById(R.id.contact_list);
        assertTrue(Backend.await(() -> reloaded.getAdapter().getCount() == 3));
        // A page marked visible before it is attached does not load yet.
        new ContactSearchFragment().setUserVisibleHint(true);

        // Without READ_CONTACTS the list hides.
        ContactSearchFragment contacts = (ContactSearchFragment) page(2);
        // The denied result is sent straight to the fragment, bypassing the activity.
        contacts.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, reloaded.getVisibility());
    }

    @Test
    public void repliesThatComeAfterTheDialerIsGoneAreDropped() throws Exception {
        logCall("1001", 0, 0);
        MainActivity main = Backend.startRegistered();
        // Typing 91 starts a credit lookup whose reply is still due when the dialer is removed.
        main.findViewById(R.id.nine).performClick();
        main.findViewById(R.id.one).performClick();
        DialerFragment.viewPager.setCurrentItem(0);
        // Gives the lookups time to go out before the fragment is removed.
        Thread.sleep(300);
        android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
        // commitNow removes the dialer at once, and the static viewPager is cleared with it.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.flContent)).commitNow();
        assertNull(DialerFragment.viewPager);
        // The balance reply still arrives and is logged; reaching that line without an exception
        // on the looper is what the test checks.
        assertTrue(Backend.await(() -> Backend.logged("onSuccess: GettingBalance")));
    }
}
