// Part of the stand-in server (see StandInServer): the sign-in service that sends codes by SMS or e-mail. Here it
// makes a fresh code for each request and hands it to whoever runs it: its log, and code() for the tests.
package standin;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SignInService {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new LinkedHashMap<>();

    synchronized void clear() {
        codes.clear();
    }

    /** Makes and "sends" a new code for a phone number or e-mail address. */
    public synchronized String send(String address) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(address, code);
        System.out.println("[stand-in] sign-in code for " + address + ": " + code);
        return code;
    }

    /** The last code sent to the address, or null. */
    public synchronized String code(String address) {
        return codes.get(address);
    }

    /** True once for the right code; a used code is gone. */
    public synchronized boolean verify(String address, String code) {
        if (code != null && code.equals(codes.get(address))) {
            codes.remove(address);
            return true;
        }
        return false;
    }
}
