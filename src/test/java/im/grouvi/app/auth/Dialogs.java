package im.grouvi.app.auth;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import im.grouvi.app.Screens;

import java.util.List;

/** The dialogs of the auth screens. */
final class Dialogs {

    private Dialogs() {
    }

    /** The texts of the dialog fragment shown under the tag, once it is shown. */
    static List<String> texts(Activity activity, String tag) {
        Screens.await(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        List<String> texts = Screens.texts(dialog.getDialog().getWindow().getDecorView());
        dialog.dismiss();
        return texts;
    }
}
