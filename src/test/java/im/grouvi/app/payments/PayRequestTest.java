/*
 * Pays a payment request that Bob posted in his direct chat with Ann, using Ann's wallet.
 * requestOf stores the request message through the chat routes, signs Ann in and opens the chat.
 * tapPay then waits for the chat's view model to list that message and calls the pay handler with
 * it. payFromWallet walks the payment screen through method choice, anonymity, amount and the SMS
 * code, and keeps server and merchant in fields for the assertions. The two tests differ only in
 * whether the Mobilnik routes approve.
 */
package im.grouvi.app.payments;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import standin.ChatRoutes;
import standin.MobilnikRoutes;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.entity.ChatItem;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.entity.attachment.AttachmentType;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.PaymentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static im.grouvi.app.payments.Payments.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PayRequestTest extends AppTest {
    private StandInServer server;
    private Map<String, Object> merchant;

    /** Bob's payment request (his merchant accounts) in his direct chat with Ann, opened by Ann, who has these wallets. */
    static AbstractChatActivity requestOf(StandInServer server, List<Map<String, Object>> merchants) throws Exception {
        Map<String, Object> ann = Rows.userByPhone(server.store, Payments.ANN);
        Map<String, Object> bob = Rows.userByPhone(server.store, Payments.BOB);
        long direct = id(Rows.direct(server.store, id(ann), id(bob)));
        // The message has empty text and one payment_request attachment whose details list the
        // given merchant accounts and Bob's user row; it is stored before Ann signs in, so the
        // chat loads it.
        ChatRoutes.send(server, id(bob), direct, Store.row("uuid", UUID.randomUUID().toString(), "data", Store.row(
                "text", "", "tags", List.of(), "attachments", List.of(Store.row("type", "payment_request",
                        "details", Store.row("payment_accounts", merchants, "user", bob))))));
        SignIn.as(server, ann);
        MainActivity main = Screens.start(MainActivity.class, MainActivity.Companion.getIntentAsNewTask(
                RuntimeEnvironment.getApplication(), null, new AppTabItem.GroupsTab()));
        AbstractChatActivity.Companion.start(main, null, null, direct, null);
        // Payments.next waits until the main screen asks for the chat activity, then starts it.
        return (AbstractChatActivity) Payments.next(main);
    }

    /** The request's pay button, as its bubble calls it: the payment screen. */
    static PaymentActivity tapPay(AbstractChatActivity chat) {
        // The chat's items fill in asynchronously, and request returns null until the request
        // message is among them.
        Screens.await(() -> request(chat) != null);
        chat.getChatViewModel().onPaymentButtonClick(request(chat));
        return (PaymentActivity) Payments.next(chat);
    }

    private static ContentMessage request(AbstractChatActivity chat) {
        // Iterates a copy, so changes to the view model's items during the scan don't disturb the
        // loop; the first message with a payment-request attachment wins.
        for (ChatItem item : new ArrayList<>(chat.getChatViewModel().getItems())) {
            if (item.getMessage() instanceof ContentMessage
                    && ((ContentMessage) item.getMessage()).getAttachment(AttachmentType.PAYMENT_REQUEST) != null) {
                return (ContentMessage) item.getMessage();
            }
        }
        return null;
    }

    /** Ann pays 150 from her wallet, picked, anonymously: the amount, pay, then the SMS code Mobilnik sent her, pay. */
    private PaymentActivity payFromWallet(boolean paid) throws Exception {
        server = Payments.start();
        // Set after start, which resets it to false; true makes the Mobilnik order succeed, false
        // makes it decline.
        MobilnikRoutes.paid = paid;
        Map<String, Object> ann = Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Payments.wallet(server, ann, Payments.ANN);
        merchant = Payments.merchant(server, bob, "mobilnik", "key-1");
        PaymentActivity payment = tapPay(requestOf(server, List.of(merchant)));
        // The method view opens a picker in which the row showing Ann's number is her wallet; its
        // result has to be handed back to the payment screen by hand.
        payment.findViewById(R.id.payment_method_view).performClick();
        Activity methods = Payments.next(payment);
        Payments.click(methods.getWindow().getDecorView(), Payments.ANN);
        Payments.returnResult(payment, methods);
        ((SwitchCompat) payment.findViewById(R.id.anonymity_switch)).setChecked(true);
        ((EditText) payment.findViewById(R.id.amount_text)).setText("150");
        // The first tap on pay brings up the SMS confirmation field awaited next.
        payment.findViewById(R.id.pay_button).performClick();
        Screens.await(() -> payment.findViewById(R.id.sms_confirmation_container).isShown());
        ((EditText) payment.findViewById(R.id.sms_code_edit_text)).setText(MobilnikRoutes.code(server.store, Payments.ANN));
        // The second tap sends the code, which is read from the server's store for Ann's number.
        payment.findViewById(R.id.pay_button).performClick();
        return payment;
    }

    @Test
    public void aPaidRequestIsPaidToTheMerchant() throws Exception {
        PaymentActivity payment = payFromWallet(true);
        Screens.await(payment::isFinishing);
        // Start empties the store, so the first payments row is the one this flow created.
        Map<String, Object> paid = server.store.all("payments").get(0);
        assertEquals("paid", paid.get("status"));
        assertEquals(id(merchant), ((Number) paid.get("target_account_id")).longValue());
        assertEquals(150.0, ((Number) paid.get("amount")).doubleValue(), 0);
        // True because the anonymity switch was turned on before paying.
        assertEquals(true, paid.get("anonymous"));
    }

    @Test
    public void aDeclinedPaymentShowsMobilniksMessageAndStays() throws Exception {
        PaymentActivity payment = payFromWallet(false);
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The alert has to show this decline text; the screen stays open and the Mobilnik order
        // row is marked declined.
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Недостаточно средств"));
        assertTrue(!payment.isFinishing());
        assertEquals("declined", server.store.all("mobilnik_orders").get(0).get("status"));
    }
}
