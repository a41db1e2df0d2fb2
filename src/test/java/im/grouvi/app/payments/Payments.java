package im.grouvi.app.payments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import eu.livotov.labs.android.d3s.D3SDialog;

import standin.MobilnikRoutes;
import standin.PaymentRoutes;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.Screens;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The payment tests' stand-in set-up (billing unpaid until a test says otherwise) and their taps. */
final class Payments {
    static final String ANN = "996700111111";
    static final String BOB = "996700222222";

    private Payments() {
    }

    /** The stand-in, emptied, with Mobilnik, 3-D Secure and Braintree declining. */
    static StandInServer start() throws Exception {
        MobilnikRoutes.paid = false;
        PaymentRoutes.braintreePaid = false;
        D3SDialog.approved = false;
        return StandInServer.start();
    }

    static long id(Map<String, Object> row) {
        return (Long) row.get("id");
    }

    /** The user's Mobilnik wallet with that number. */
    static Map<String, Object> wallet(StandInServer server, Map<String, Object> user, String number) {
        return PaymentRoutes.account(server.store, id(user), "mobilnik", "regular", Store.row("account_number", number));
    }

    static Map<String, Object> merchant(StandInServer server, Map<String, Object> user, String service, String key) {
        Map<String, Object> details = "braintree".equals(service)
                ? Store.row("merchant_id", key, "public_key", "pub", "private_key", "priv")
                : Store.row("key_id", key, "secret_key", "secret");
        return PaymentRoutes.account(server.store, id(user), service, "merchant", details);
    }

    /** The activity that the app starts next, started. */
    static Activity next(Activity from) {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    /** Only the activity that the app starts next, started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T one() throws Exception {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Screens.start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        Screens.await(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the nearest clickable view around the shown text. */
    static void click(View root, String text) {
        Screens.await(() -> Screens.withText(root, text) != null);
        View view = Screens.withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        // Rows and buttons take one click per half second (SingleClickManager).
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the item of the open bottom menu. */
    static void choose(FragmentActivity activity, String text) {
        Screens.await(() -> menu(activity) != null);
        click(menu(activity), text);
    }

    private static View menu(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                root.measure(0, 0);
                root.layout(0, 0, 1080, 2000);
                return root;
            }
        }
        return null;
    }

    /** A private field of the screen, e.g. what its server answer filled in. */
    static Object field(Object screen, String name) {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(screen);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + name);
    }
}
