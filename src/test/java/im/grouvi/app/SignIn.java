package im.grouvi.app;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.backend.ApiClient;
import im.grouvi.app.core.mqtt.SocketManager;
import im.grouvi.app.helpers.LoginHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import rx.schedulers.Schedulers;

/**
 * Signs in through the stand-in server by the app's own sign-in code, as ShortCodeVerificationActivity runs it:
 * POST auth_code, then LoginHelper's login with the code that the stand-in's sign-in service sent. Returns once the
 * app is signed in, its first sync is written and its socket is connected. (The screens' way is tested in auth/.)
 */
public final class SignIn {

    private SignIn() {
    }

    /** A new user on the stand-in with that name and phone number (international digits, e.g. "12015550123"), signed in. */
    public static Map<String, Object> newUser(StandInServer server, String firstName, String phone) throws Exception {
        Map<String, Object> user = Rows.user(server.store, firstName, null, phone, null);
        as(server, user);
        return user;
    }

    /** Signs in as the stand-in's user by its phone number. */
    public static void as(StandInServer server, Map<String, Object> user) throws Exception {
        Object end = login(server, user);
        if (end instanceof Throwable) {
            throw new AssertionError("sign-in failed", (Throwable) end);
        }
        Screens.await(() -> SocketManager.INSTANCE.isConnected());
    }

    /** Runs the app's login with a fresh code for the user's phone number: true once it completed, or its error. */
    public static Object login(StandInServer server, Map<String, Object> user) throws Exception {
        String phone = (String) user.get("phone");
        PhoneNumber number = PhoneNumberUtil.getInstance().parse("+" + phone, null);
        String phoneCode = String.valueOf(number.getCountryCode());
        String phoneNumber = String.valueOf(number.getNationalNumber());
        ApiClient.INSTANCE.getService().authCode(phoneCode, phoneNumber).toBlocking().lastOrDefault(null);

        HashMap<String, String> authBy = new HashMap<>();
        authBy.put("phone_code", phoneCode);
        authBy.put("phone_number", phoneNumber);
        authBy.put("code", server.signIn.code(phone));
        AtomicReference<Object> end = new AtomicReference<>();
        LoginHelper.INSTANCE.getLoginObservable(Constants.Companion.getPHONE_NUMBER(), authBy, null)
                .subscribeOn(Schedulers.io())
                .subscribe(next -> { }, end::set, () -> end.set(true));
        Screens.await(() -> end.get() != null);
        return end.get();
    }
}
