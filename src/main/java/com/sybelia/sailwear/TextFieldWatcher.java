/*
 * Reduces TextWatcher to one callback. After each edit it reads the whole text from the watched
 * view and passes it as a String to onTextValueChanged. The other two callbacks are final no-ops.
 */
package com.sybelia.sailwear;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextFieldWatcher implements TextWatcher {

    private final TextView textView;

    public TextFieldWatcher(TextView view) {
        this.textView = view;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String value = textView.getText().toString();
        onTextValueChanged(textView, value);
    }

    public abstract void onTextValueChanged(TextView textView, String value);

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }
}
