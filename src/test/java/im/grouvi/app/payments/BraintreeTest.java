package im.grouvi.app.payments;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;

import standin.PaymentRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.PaymentActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying Bob's request of his Braintree merchant by card. The drop-in form can't run on the host: the test takes the
 * form's launch (with the stand-in's client token) and hands back the result the form gives, a card nonce.
 */
public class BraintreeTest extends AppTest {
    private StandInServer server;

    /** Ann picks "pay with card", the form gives a card nonce, and she pays 20: the payment screen after the tap. */
    private PaymentActivity payByCard(boolean paid) throws Exception {
        server = Payments.start();
        PaymentRoutes.braintreePaid = paid;
        Rows.user(server.store, "Ann", null, Payments.ANN, null);
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Map<String, Object> merchant = Payments.merchant(server, bob, "braintree", "merchant-2");
        PaymentActivity payment = PayRequestTest.tapPay(PayRequestTest.requestOf(server, List.of(merchant)));
        payment.findViewById(R.id.payment_method_view).performClick();
        Activity methods = Payments.next(payment);
        methods.findViewById(R.id.pay_with_card_view).performClick();

        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DropInActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.hasExtra(DropInRequest.EXTRA_CHECKOUT_REQUEST));
        assertEquals(1, server.store.all("braintree_tokens").size());
        // The form's result: a card's nonce (made by hand: the library's JSON parsing needs a class not served here).
        CardNonce card = new CardNonce();
        for (String[] field : new String[][] {{"mNonce", "fake-valid-nonce"}, {"mDescription", "ending in 11"}}) {
            Field f = PaymentMethodNonce.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(card, field[1]);
        }
        DropInResult result = new DropInResult();
        Field nonce = DropInResult.class.getDeclaredField("mPaymentMethodNonce");
        nonce.setAccessible(true);
        nonce.set(result, card);
        shadowOf(methods).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, result));
        ShadowLooper.idleMainLooper();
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
        assertEquals("fake-valid-nonce", paid.get("nonce"));
        assertEquals("paid", paid.get("status"));
    }

    @Test
    public void aDeclinedCardLeavesThePaymentScreenOpen() throws Exception {
        PaymentActivity payment = payByCard(false);
        Screens.await(() -> !server.store.all("payments").isEmpty()
                && "declined".equals(server.store.all("payments").get(0).get("status")));
        Screens.await(() -> !payment.findViewById(R.id.progress_bar_wrapper).isShown());
        assertTrue(!payment.isFinishing());
    }
}
