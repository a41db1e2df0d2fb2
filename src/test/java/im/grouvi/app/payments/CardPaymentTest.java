/*
 * Pays a Mobilnik merchant's request by card, covering paid, declined, bad-expiry, empty-amount
 * and cancelled paths. openRequest sets the payment and 3-D Secure outcomes, seeds users and
 * merchant, and opens the payment screen. openCardForm builds on it, entering 150 and tapping pay,
 * which starts the Mobilnik screen and then its card form. payByTypedCard fills that form and
 * passes results back from the form to the Mobilnik screen to payment. The fields carry the server
 * and screens between these helpers, so they run in that order.
 */
package im.grouvi.app.payments;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import eu.livotov.labs.android.d3s.D3SDialog;

import standin.MobilnikRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.PaymentActivity;

import java.util.List;
import java.util.Map;

import kg.mobilnik.sdk.CardFormActivity;
import kg.mobilnik.sdk.MobilnikActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardPaymentTest extends AppTest {
    private StandInServer server;
    private PaymentActivity payment;
    private MobilnikActivity mobilnik;

    /** Ann, who has no Mobilnik wallet, taps Pay on Bob's request of his Mobilnik merchant: the payment screen in card mode. */
    private void openRequest(boolean paid) throws Exception {
        server = Payments.start();
        // Both static flags follow one outcome, so a declined run is refused at the order and at
        // the 3-D Secure dialog alike.
        MobilnikRoutes.paid = paid;
        D3SDialog.approved = paid;
        Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Map<String, Object> merchant = Payments.merchant(server, bob, "mobilnik", "key-1");
        payment = PayRequestTest.tapPay(PayRequestTest.requestOf(server, List.of(merchant)));
        // No payment method chooser is shown for a Mobilnik merchant, which is what card mode
        // means here.
        assertFalse(payment.findViewById(R.id.payment_method_view).isShown());
    }

    /** The request paid with 150: the card form. */
    private Activity openCardForm(boolean paid) throws Exception {
        openRequest(paid);
        ((EditText) payment.findViewById(R.id.amount_text)).setText("150");
        payment.findViewById(R.id.pay_button).performClick();
        // The first screen taken is the Mobilnik screen started by pay, and the second is the card
        // form it starts.
        mobilnik = Payments.one();
        Activity form = Payments.one();
        assertTrue(form instanceof CardFormActivity);
        return form;
    }

    /** The card form's payment: 150 by a typed card (3-D Secure). */
    private void payByTypedCard(boolean paid, String expiration) throws Exception {
        Activity form = openCardForm(paid);
        ((EditText) form.findViewById(R.id.card_number_input)).setText("4111111111111111");
        ((EditText) form.findViewById(R.id.expiration_input)).setText(expiration);
        ((EditText) form.findViewById(R.id.cvv_input)).setText("123");
        form.findViewById(R.id.done_button).performClick();
        // The form's done button comes first, and its pay button then submits the card.
        form.findViewById(R.id.pay_button).performClick();
        Payments.returnResult(mobilnik, form);
        Payments.returnResult(payment, mobilnik);
    }

    /** The payment screen stays open under an alert with the text. */
    private void assertAlertOnThePaymentScreen(String text) {
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The alert's message view must hold exactly the given text and nothing else.
        assertEquals(List.of(text), Screens.texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertFalse(payment.isFinishing());
    }

    @Test
    public void aTypedCardPaysTheRequest() throws Exception {
        payByTypedCard(true, "12/30");
        assertTrue(payment.isFinishing());
        assertEquals("paid", server.store.all("mobilnik_orders").get(0).get("status"));
        assertEquals("paid", server.store.all("payments").get(0).get("status"));
    }

    @Test
    public void aDeclinedCardEndsInAnAlertOnThePaymentScreen() throws Exception {
        payByTypedCard(false, "12/30");
        // A declined order shows the alert with this text, and the order row records the decline.
        assertAlertOnThePaymentScreen("Отказ банка");
        assertEquals("declined", server.store.all("mobilnik_orders").get(0).get("status"));
    }

    @Test
    public void anExpiryWithoutItsYearEndsInAnAlertOnThePaymentScreen() throws Exception {
        // The expiry 12 has no year, so the form rejects it even though the server would pay.
        payByTypedCard(true, "12");
        assertAlertOnThePaymentScreen("Invalid expiration date");
    }

    @Test
    public void aClearedAmountDoesNotPayAndTheTypedOneThenDoes() throws Exception {
        openRequest(false);
        EditText amount = payment.findViewById(R.id.amount_text);
        amount.setText("150");
        // Typing and then clearing leaves the amount empty, which pay must refuse.
        amount.setText("");
        payment.findViewById(R.id.pay_button).performClick();
        ShadowLooper.idleMainLooper();
        // After the looper runs its queued tasks, no screen may have been started.
        assertNull(shadowOf(payment.getApplication()).peekNextStartedActivity());
        amount.setText("150");
        payment.findViewById(R.id.pay_button).performClick();
        // With the amount typed again, the same button starts the Mobilnik screen.
        assertTrue(Payments.one() instanceof MobilnikActivity);
    }

    @Test
    public void aCancelledCardFormLeavesThePaymentScreenOpen() throws Exception {
        Activity form = openCardForm(false);
        // Cancelling the form and passing its result back must leave no alert and the payment
        // screen open, and pay must then start the Mobilnik screen again.
        form.findViewById(R.id.cancel_button).performClick();
        Payments.returnResult(mobilnik, form);
        Payments.returnResult(payment, mobilnik);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(payment.isFinishing());
        payment.findViewById(R.id.pay_button).performClick();
        assertTrue(Payments.one() instanceof MobilnikActivity);
    }
}
