/*
 * Shows a two-button confirmation dialog that cannot be cancelled. The constructor inflates
 * dialog_yes_no, fills in the title, message and button labels, and stretches the window to full
 * width on a transparent background. Callers attach click handlers through setYesListener and
 * setNoListener. Because back presses and outside taps do not close it, the caller has to call
 * dismiss, for example from these handlers.
 */
package com.app.call_for_user;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog {
    Button yesButton, noButton;
    private Context context;


    public YesNoDialog(@NonNull Context context, String title, String message, String yes, String no) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_yes_no);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        TextView titleText = findViewById(R.id.textTitleContent);
        TextView messageText = findViewById(R.id.textMessageContent);
        yesButton = findViewById(R.id.buttonYes);
        noButton = findViewById(R.id.buttonNo);
        titleText.setText(title);
        messageText.setText(message);
        yesButton.setText(yes);
        noButton.setText(no);
        // Back presses and outside taps therefore leave the dialog open.
        setCancelable(false);
    }

    /**
     * Until a listener is set, the button does nothing when tapped.
     */
    public void setYesListener(View.OnClickListener listener) {
        yesButton.setOnClickListener(listener);
    }

    public void setNoListener(View.OnClickListener listener) {
        noButton.setOnClickListener(listener);
    }
}
