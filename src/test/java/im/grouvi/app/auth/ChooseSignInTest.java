/*
 * Opens MainActivity on its Settings tab, clicks the login row and checks the bottom sheet that
 * appears under the tag open_bottom_login_sheet. Both login buttons are visible, but until the
 * EULA box is ticked a click on one leaves the sheet open and starts nothing. The EULA button
 * opens RichTextActivity, and once the box is ticked the sheet closes.
 */
package im.grouvi.app.auth;

import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.RichTextActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings' login row opens the sheet with the mobile and e-mail buttons, which wait for the EULA box. */
public class ChooseSignInTest extends AppTest {

    @Test
    public void settingsLoginRowOffersTheLoginMethods() throws Exception {
        // The server is started even though its handle is not used, so the app's calls during
        // start-up have something to answer them.
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity main = (FragmentActivity) Screens.start(MainActivity.class,
                MainActivity.Companion.getIntentAsNewTask(app, null, new AppTabItem.SettingsTab()));
        AuthScreens.settings(main).findViewById(R.id.login_wrapper).performClick();
        Screens.await(() -> main.getSupportFragmentManager().findFragmentByTag("open_bottom_login_sheet") != null);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("open_bottom_login_sheet");
        Dialog dialog = sheet.getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mobile_login_button).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.email_login_button).getVisibility());

        dialog.findViewById(R.id.mobile_login_button).performClick();
        assertTrue(dialog.isShowing());
        // peekNextStartedActivity leaves the queue as it is; null means the unticked click started
        // nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());

        dialog.findViewById(R.id.login_eula_button).performClick();
        // getNextStartedActivity takes the EULA screen off the queue.
        assertEquals(RichTextActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) dialog.findViewById(R.id.login_eula_checkbox)).setChecked(true);
        dialog.findViewById(R.id.mobile_login_button).performClick();
        // Ticked, a login button closes the sheet (the host has no Play services, so no login screen follows).
        Screens.await(() -> !dialog.isShowing());
    }
}
