/*
 * Forwards every edit of a text field to a QueryListener as the field's full current text, with no
 * delay or filtering; the before and after hooks do nothing.
 */
package com.ralvono.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class SearchTextWatcher implements TextWatcher {

    private final QueryListener callback;
    private final EditText editText;

    public SearchTextWatcher(EditText editText,
                             QueryListener callback) {
        this.editText = editText;
        this.callback = callback;
    }

    public interface QueryListener {
        void onQueryChanged(String query);

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the whole text after the change, so typing t after "ca" delivers "cat".
        callback.onQueryChanged(s.toString());
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

}
