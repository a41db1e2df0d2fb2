package kg.mobilnik.sdk;

import org.json.JSONObject;

/**
 * Callback for RequestService results, run on the main thread with the parsed response (or the
 * error object carrying "message").
 */
public interface Then {
    boolean run(JSONObject data);
}
