/*
 * Sends money from Ann to Bob through the payment button of their direct chat. pay seeds both
 * users and Ann's wallet, and Bob's wallet only if asked. It then opens the chat and the payment
 * screen with 150 typed and keeps server and chat in fields. payWithCode waits until the screen
 * has loaded Bob's receiving account before tapping pay, then enters Ann's SMS code. The tests
 * cover an approved transfer that posts a payment message into the chat and a declined one that
 * leaves the screen open. A third covers Bob having no wallet, where accepting the alert puts
 * payment instructions into the chat's editor.
 */
package im.grouvi.app.payments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import standin.MobilnikRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.PaymentActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static im.grouvi.app.payments.Payments.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SendMoneyTest extends AppTest {
    private StandInServer server;
    private AbstractChatActivity chat;

    /** Ann (with a Mobilnik wallet) in her direct chat with Bob taps pay: the payment screen, once Bob's wallets arrived. */
    private PaymentActivity pay(boolean bobHasWallet) throws Exception {
        server = Payments.start();
        Map<String, Object> ann = Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Payments.wallet(server, ann, Payments.ANN);
        // Without Bob's wallet the payment screen shows an alert, which the third test accepts.
        if (bobHasWallet) {
            Payments.wallet(server, bob, Payments.BOB);
        }
        long direct = id(Rows.direct(server.store, id(ann), id(bob)));
        SignIn.as(server, ann);
        MainActivity main = Screens.start(MainActivity.class, MainActivity.Companion.getIntentAsNewTask(
                RuntimeEnvironment.getApplication(), null, new AppTabItem.GroupsTab()));
        AbstractChatActivity.Companion.start(main, null, null, direct, null);
        chat = (AbstractChatActivity) Payments.next(main);
        chat.findViewById(R.id.payment_button).performClick();
        PaymentActivity payment = (PaymentActivity) Payments.next(chat);
        ((EditText) payment.findViewById(R.id.amount_text)).setText("150");
        return payment;
    }

    /**
     * Waits until the newest dialog is a showing AlertDialog; both the decline and the
     * missing-wallet cases end in one.
     */
    private static AlertDialog alert() {
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps pay (once Bob's wallets are in), then types the SMS code Mobilnik sent to Ann. */
    private void payWithCode(PaymentActivity payment) throws Exception {
        // receiverPaymentAccount is private and read by reflection; pay is tapped only once it is
        // non-null.
        Screens.await(() -> Payments.field(payment, "receiverPaymentAccount") != null);
        payment.findViewById(R.id.pay_button).performClick();
        Screens.await(() -> payment.findViewById(R.id.sms_confirmation_container).isShown());
        ((EditText) payment.findViewById(R.id.sms_code_edit_text)).setText(MobilnikRoutes.code(server.store, Payments.ANN));
        payment.findViewById(R.id.pay_button).performClick();
    }

    @Test
    public void aPaidTransferIsSentIntoTheChat() throws Exception {
        PaymentActivity payment = pay(true);
        // Set after pay, whose Payments.start resets it to false, and before the code is sent.
        MobilnikRoutes.paid = true;
        payWithCode(payment);
        // The payment screen's result has to reach the chat by hand; only then does a message
        // mentioning payment appear in the store.
        Payments.returnResult(chat, payment);
        Screens.await(() -> !server.store.where("messages", m -> m.get("data").toString().contains("payment")).isEmpty());
        Map<?, ?> transfer = server.store.all("mobilnik_transfers").get(0);
        assertEquals(150.0, ((Number) transfer.get("amount")).doubleValue(), 0);
        Map<?, ?> data = (Map<?, ?>) server.store.first("messages", m -> m.get("data").toString().contains("payment")).get("data");
        // The message's first attachment must carry the same 150 as the transfer row.
        Map<?, ?> details = (Map<?, ?>) ((Map<?, ?>) ((List<?>) data.get("attachments")).get(0)).get("details");
        assertEquals(150.0, ((Number) details.get("amount")).doubleValue(), 0);
    }

    @Test
    public void aDeclinedTransferShowsMobilniksMessageAndStays() throws Exception {
        PaymentActivity payment = pay(true);
        // paid stays false from Payments.start, so the transfer is declined and no
        // mobilnik_transfers row may exist.
        payWithCode(payment);
        assertTrue(Screens.texts(alert().getWindow().getDecorView()).contains("Недостаточно средств"));
        assertTrue(!payment.isFinishing() && server.store.all("mobilnik_transfers").isEmpty());
    }

    @Test
    public void withoutAWalletOfBobInstructionsGoIntoTheEditor() throws Exception {
        PaymentActivity payment = pay(false);
        // Accepting the alert finishes the payment screen; once its result reaches the chat, the
        // instructions string must be in the chat's message field.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Payments.returnResult(chat, payment);
        assertEquals(chat.getString(R.string.payment_instructions),
                ((EditText) chat.findViewById(R.id.message)).getText().toString());
    }
}
