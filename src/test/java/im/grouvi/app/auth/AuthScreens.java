package im.grouvi.app.auth;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import im.grouvi.app.Screens;
import im.grouvi.app.ui.fragments.SettingsFragment;

import java.util.List;

/** The parts of the screens that the auth tests reach into. */
final class AuthScreens {

    private AuthScreens() {
    }

    /** The texts of the dialog fragment shown under the tag, once it is shown; the dialog is then closed. */
    static List<String> dialogTexts(Activity activity, String tag) {
        Screens.await(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        List<String> texts = Screens.texts(dialog.getDialog().getWindow().getDecorView());
        dialog.dismiss();
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        return texts;
    }

    /** The view of MainActivity's Settings tab. */
    static View settings(Activity main) {
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Settings tab");
    }
}
