/*
 * Text preference shown with a custom layout that displays the saved value in the row and offers a
 * copy button that puts that value on the clipboard. onBindView captures the row's views and fills
 * them. setText refreshes the shown value whenever the stored text changes after binding.
 */
package com.app.dialforyou.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.call_for_user.R;

public class CustomEditTextPreference extends EditTextPreference {


    /**
     * Held from the latest bind so setText can update the visible row; null until the first bind.
     */
    private TextView summaryView;
    private ImageView copyButton;

    public CustomEditTextPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_with_value);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_value);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_with_value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        summaryView = view.findViewById(R.id.summary);
        copyButton = view.findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the stored preference text rather than the row's view; the toast appears
                // even when no clipboard service was returned.
                ClipData clip = ClipData.newPlainText("label", getText());
                if(clipboard != null)
                    clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),"Copy Completed!",Toast.LENGTH_SHORT).show();
            }
        });
        if (summaryView != null) {
            summaryView.setText(getText());
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // Before the first bind there is no view yet; onBindView shows the text then.
        if (this.summaryView != null) {
            summaryView.setText(getText());
        }
    }
}
