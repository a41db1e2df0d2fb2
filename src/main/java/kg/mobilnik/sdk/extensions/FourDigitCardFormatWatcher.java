package kg.mobilnik.sdk.extensions;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the card number by four with single spaces: "4111111111111111" shows as
 * "4111 1111 1111 1111". Non-space characters are kept, so a redacted "•••• •••• •••• 1234" stays
 * as it is.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replace(" ", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) formatted.append(' ');
            formatted.append(digits.charAt(i));
        }
        // The replace calls this watcher again, and the text then already matches.
        if (!formatted.toString().equals(s.toString())) s.replace(0, s.length(), formatted);
    }
}
