package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private Backend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        if (SipEngine.started)
            MainActivity.sipEngine.stop();
        backend.stop();
    }

    @Test
    public void withStoredCredentialsItProvisionsRegistersAndShowsTheDialer() throws Exception {
        Backend.signIn("919800000001", "demo1234");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
        assertTrue(Backend.await(() -> activity.findViewById(R.id.pager) != null));
        assertEquals(View.GONE, activity.findViewById(R.id.username_block).getVisibility());
        TextView status = MainActivity.registerStatusItem.getActionView().findViewById(R.id.online_status);
        assertEquals("ONLINE", status.getText().toString());
        TextView balance = MainActivity.registerStatusItem.getActionView().findViewById(R.id.balance);
        assertEquals("$25.00", balance.getText().toString());
    }

    @Test
    public void withoutCredentialsItShowsTheSignUpBlock() throws Exception {
        Backend.signIn("", "");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.await(() -> activity.findViewById(R.id.username_block).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_view).getVisibility());
    }
}
