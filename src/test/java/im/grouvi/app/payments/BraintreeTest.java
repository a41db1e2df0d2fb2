/*
 * Pays a request through the Braintree drop-in card form and checks the payment the test server
 * records. payByCard sets whether the server accepts the payment, seeds the two users and a
 * braintree merchant, opens the payment screen, and picks card payment. It then fills the drop-in
 * form, returns each nested screen's result innermost first, and taps pay with 20. Each test then
 * waits on the stored payment row.
 */
package im.grouvi.app.payments;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import standin.PaymentRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.PaymentActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paying Bob's request of his Braintree merchant by a card typed in the drop-in form, against the stand-in's Braintree. */
public class BraintreeTest extends AppTest {
    /**
     * Set by payByCard, which each test calls first, and read afterwards by the assertions.
     */
    private StandInServer server;

    /** Ann picks "pay with card", types her card in the form, and pays 20: the payment screen after the tap. */
    private PaymentActivity payByCard(boolean paid) throws Exception {
        server = Payments.start();
        // A static flag read when the checkout is handled: true records the payment as paid, false
        // as declined.
        PaymentRoutes.braintreePaid = paid;
        Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Map<String, Object> merchant = Payments.merchant(server, bob, "braintree", "merchant-2");
        PaymentActivity payment = PayRequestTest.tapPay(PayRequestTest.requestOf(server, List.of(merchant)));
        payment.findViewById(R.id.payment_method_view).performClick();
        Activity methods = Payments.next(payment);
        methods.findViewById(R.id.pay_with_card_view).performClick();

        // The drop-in form, with the stand-in's client token: its card row, then the card's number and its expiry.
        Activity form = Payments.one();
        // Exactly one client token must have been issued by the time the form opens.
        assertEquals(1, server.store.all("braintree_tokens").size());
        Payments.click(form.getWindow().getDecorView(), "Credit or Debit Card");
        Activity card = Payments.one();
        View number = card.findViewById(R.id.bt_add_card_view);
        ((EditText) number.findViewById(R.id.bt_card_form_card_number)).setText("4111111111111111");
        number.findViewById(R.id.bt_button).performClick();
        View details = card.findViewById(R.id.bt_edit_card_view);
        // The expiry step appears only after the number step is submitted, so the test waits for
        // it to show.
        Screens.await(details::isShown);
        ((EditText) details.findViewById(R.id.bt_card_form_expiration)).setText("1230");
        details.findViewById(R.id.bt_button).performClick();
        // Results travel back innermost first: card entry to the form, the form to the methods
        // screen, and the methods screen to payment.
        Payments.returnResult(form, card);
        Payments.returnResult(methods, form);
        Payments.returnResult(payment, methods);

        ((EditText) payment.findViewById(R.id.amount_text)).setText("20");
        payment.findViewById(R.id.pay_button).performClick();
        return payment;
    }

    @Test
    public void theDropInsNonceReachesTheCheckout() throws Exception {
        PaymentActivity payment = payByCard(true);
        Screens.await(payment::isFinishing);
        Map<String, Object> paid = server.store.all("payments").get(0);
        // The nonce stored when the card was tokenized must be the one the checkout received.
        assertEquals(server.store.all("braintree_nonces").get(0).get("nonce"), paid.get("nonce"));
        assertEquals("paid", paid.get("status"));
    }

    @Test
    public void aDeclinedCardLeavesThePaymentScreenOpen() throws Exception {
        PaymentActivity payment = payByCard(false);
        Screens.await(() -> !server.store.all("payments").isEmpty()
                && "declined".equals(server.store.all("payments").get(0).get("status")));
        // After a decline the progress overlay hides, and the payment screen stays open.
        Screens.await(() -> !payment.findViewById(R.id.progress_bar_wrapper).isShown());
        assertTrue(!payment.isFinishing());
    }
}
