/*
 * Sends a payment request from a direct chat, with the sender holding three merchant accounts and
 * choosing two of them. It seeds two users, gives the sender the accounts, signs him in, and opens
 * the main screen and from it the direct chat. The payment attach then opens an account picker,
 * whose result goes back to the chat before a text is typed and sent. The stored message is then
 * read to check the attachment's accounts, text and sender.
 */
package im.grouvi.app.payments;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static im.grouvi.app.payments.Payments.id;
import static org.junit.Assert.assertEquals;

public class AttachRequestTest extends AppTest {

    @Test
    public void bobPicksTwoOfHisMerchantAccountsAndSendsTheRequest() throws Exception {
        StandInServer server = Payments.start();
        Map<String, Object> ann = Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Payments.merchant(server, bob, "mobilnik", "key-1");
        Payments.merchant(server, bob, "braintree", "merchant-2");
        Payments.merchant(server, bob, "mobilnik", "key-3");
        // The direct chat between the two seeded users is the chat opened below, by its id.
        long direct = id(Rows.direct(server.store, id(ann), id(bob)));
        SignIn.as(server, bob);
        MainActivity main = Screens.start(MainActivity.class, MainActivity.Companion.getIntentAsNewTask(
                RuntimeEnvironment.getApplication(), null, new AppTabItem.GroupsTab()));
        AbstractChatActivity.Companion.start(main, null, null, direct, null);
        AbstractChatActivity chat = (AbstractChatActivity) Payments.next(main);

        // The media picker's payment action; with several merchant accounts it opens the picker.
        chat.onPaymentAttach();
        Activity picker = Payments.next(chat);
        View root = picker.getWindow().getDecorView();
        // Accounts are picked by their key labels; key-3 stays unpicked, so two of the three go
        // out.
        Payments.click(root, "key-1");
        Payments.click(root, "merchant-2");
        picker.findViewById(R.id.done_btn).performClick();
        Payments.returnResult(chat, picker);

        // The request goes with a text saying what it is for.
        ((EditText) chat.findViewById(R.id.message)).setText("Lunch");
        // Runs main-looper tasks due within the next 600 ms after typing, before send is clicked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        chat.findViewById(R.id.send_button).performClick();
        // The request message is found by payment_request appearing anywhere in the string form of
        // its data.
        Screens.await(() -> server.store.first("messages", m -> m.get("data").toString().contains("payment_request")) != null);
        Map<?, ?> data = (Map<?, ?>) server.store.first("messages", m -> m.get("data").toString().contains("payment_request")).get("data");
        Map<?, ?> details = (Map<?, ?>) ((Map<?, ?>) ((List<?>) data.get("attachments")).get(0)).get("details");
        List<?> accounts = (List<?>) details.get("payment_accounts");
        assertEquals(2, accounts.size());
        // The accounts keep the order in which they were created, so braintree follows the first
        // mobilnik account.
        assertEquals("braintree", ((Map<?, ?>) accounts.get(1)).get("payment_service"));
        assertEquals("Lunch", data.get("text"));
        assertEquals("Bob", ((Map<?, ?>) details.get("user")).get("first_name"));
    }
}
