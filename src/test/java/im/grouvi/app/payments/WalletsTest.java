/*
 * Drives the wallets settings screen: adding a Mobilnik wallet and a merchant account, deleting
 * the merchant, and removing the wallet from its details. openWallets signs a new user in on an
 * empty server and opens the screen from the settings tab. add takes either add button, chooses
 * Mobilnik, types values into the form's generated fields in order and submits. Every check reads
 * the payment_accounts rows in the server's store. A wallet number that is too short is refused,
 * and the form stays open for a corrected one.
 */
package im.grouvi.app.payments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.SettingsAddPaymentAccountActivity;
import im.grouvi.app.ui.activities.SettingsPaymentAccountDetailsActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletsTest extends AppTest {
    private StandInServer server;

    /** Settings' wallet row opens the wallets screen. */
    private FragmentActivity openWallets() throws Exception {
        server = Payments.start();
        SignIn.newUser(server, "Ann", Payments.ANN);
        MainActivity main = Screens.start(MainActivity.class, MainActivity.Companion.getIntentAsNewTask(
                RuntimeEnvironment.getApplication(), null, new AppTabItem.SettingsTab()));
        main.findViewById(R.id.setting_wallet).performClick();
        return (FragmentActivity) Payments.next(main);
    }

    /** Add → Mobilnik → the form's fields typed → add; returns the form. */
    private Activity add(FragmentActivity wallets, int button, String... values) {
        // Both add buttons open the same bottom menu, from which Mobilnik is chosen.
        wallets.findViewById(button).performClick();
        Payments.choose(wallets, "Mobilnik");
        Activity form = Payments.next(wallets);
        assertTrue(form instanceof SettingsAddPaymentAccountActivity);
        ViewGroup fields = form.findViewById(R.id.input_fields_container);
        // Values fill the fields by position; for the merchant form "key-7" goes into the first
        // field and "secret" into the second.
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.edit_text)).setText(values[i]);
        }
        form.findViewById(R.id.add_btn).performClick();
        return form;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> account(String key, String value) {
        // Returns the first account whose details hold that value under the key, or null, which
        // the awaits below poll for.
        return server.store.first("payment_accounts", a -> value.equals(((Map<String, Object>) a.get("details")).get(key)));
    }

    @Test
    public void addAndRemoveWalletAndMerchantAccount() throws Exception {
        FragmentActivity wallets = openWallets();
        // The method reference binds the form returned by add when it is created, so add runs once
        // while isFinishing is polled.
        Screens.await(add(wallets, R.id.add_payment_account_button, "700123456")::isFinishing);
        // The number typed as 700123456 is expected back stored as 996700123456.
        Screens.await(() -> account("account_number", "996700123456") != null);
        Screens.await(add(wallets, R.id.add_merchant_account_button, "key-7", "secret")::isFinishing);
        assertEquals("merchant", account("key_id", "key-7").get("account_type"));

        // A merchant row offers Delete.
        Payments.click(wallets.getWindow().getDecorView(), "key-7");
        Payments.choose(wallets, wallets.getString(R.string.chat_context_menu_delete));
        // Both the stored row and its row in the list must be gone.
        Screens.await(() -> account("key_id", "key-7") == null && Screens.withText(wallets.getWindow().getDecorView(), "key-7") == null);

        // A wallet row opens its details: the limits, and remove.
        Payments.click(wallets.getWindow().getDecorView(), "996700123456");
        Activity details = Payments.next(wallets);
        assertTrue(details instanceof SettingsPaymentAccountDetailsActivity);
        assertTrue(Screens.texts(details.getWindow().getDecorView()).toString().contains("Maximum balance"));
        details.findViewById(R.id.call_support_button).performClick();
        // Support starts a dial intent whose data must be this tel: URI.
        assertEquals("tel:+996700000000", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        details.findViewById(R.id.remove_wallet_button).performClick();
        // Idling shows the confirmation dialog before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> server.store.all("payment_accounts").isEmpty() && details.isFinishing());
    }

    @Test
    public void aWrongWalletNumberIsRefusedAndTheFormStaysForAnother() throws Exception {
        Activity form = add(openWallets(), R.id.add_payment_account_button, "70012");
        // A real-time wait and an idle let the refusal arrive before the test checks that the form
        // is still open.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(!form.isFinishing());
        ((EditText) form.findViewById(R.id.edit_text)).setText("700123456");
        form.findViewById(R.id.add_btn).performClick();
        Screens.await(form::isFinishing);
        // Exactly one row, so the refused 70012 was never stored.
        assertEquals(1, server.store.all("payment_accounts").size());
        assertTrue(account("account_number", "996700123456") != null);
    }
}
