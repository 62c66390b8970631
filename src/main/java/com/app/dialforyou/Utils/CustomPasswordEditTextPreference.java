/*
 * Password-style text preference whose custom row holds the saved value in an edit field, along
 * with a copy button and a show button that toggles masking. As in the plain variant, onBindView
 * captures and fills the row. Once the row is bound, setText keeps the field in step with the
 * stored text.
 */
package com.app.dialforyou.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.call_for_user.R;

public class CustomPasswordEditTextPreference extends EditTextPreference {


    /**
     * Kept from the latest bind so setText and the show toggle act on the visible field.
     */
    private EditText summaryEditText;
    private ImageView copyButton,showButton;

    public CustomPasswordEditTextPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_with_password);
    }

    public CustomPasswordEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_password);
    }

    public CustomPasswordEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_with_password);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        summaryEditText = view.findViewById(R.id.summary);
        copyButton = view.findViewById(R.id.copy);
        showButton = view.findViewById(R.id.show);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the stored text even while the field masks it.
                ClipData clip = ClipData.newPlainText("label", getText());
                if(clipboard != null)
                    clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),"Copy Completed!",Toast.LENGTH_SHORT).show();
            }
        });
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares the whole input type with the visible-password variation alone. A match
                // switches to the masked class-plus-variation value, and any other value switches
                // to visible, so successive taps alternate between the two.
                if(summaryEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    summaryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else {
                    summaryEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
        if (summaryEditText != null) {
            summaryEditText.setText(getText());
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // Null before the first bind; onBindView fills the field then.
        if (this.summaryEditText != null) {
            summaryEditText.setText(getText());
        }
    }
}
