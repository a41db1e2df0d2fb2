package kg.mobilnik.sdk.extensions;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Adds the "/" of "MM/YY" once the two month digits are typed, and moves the cursor after it.
 * Deleting is left alone, so the "/" can be erased.
 */
public class ExpirationDateInputTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean deleting;

    public ExpirationDateInputTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        deleting = count < before;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!deleting && s.length() == 2 && s.toString().indexOf('/') < 0) {
            s.append('/');
            editText.setSelection(s.length());
        }
    }
}
