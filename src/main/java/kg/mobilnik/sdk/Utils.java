package kg.mobilnik.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Base URL of the Mobilnik API, ending with "/". Set by the Acquiring and Transfer
     * constructors from R.string.api_url_mobilnik.
     */
    public static String API_URL_MOBILNIK;

    /**
     * Returns obj[key], or def when obj is null, the key is missing or its value is JSON null.
     */
    public static Object safeGet(JSONObject obj, String key, Object def) {
        if (obj == null || obj.isNull(key)) return def;
        return obj.opt(key);
    }

    /**
     * Puts value under key, swallowing the JSONException (thrown for a null key or a NaN number).
     */
    public static void safePut(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException ignored) {}
    }

    /**
     * Pads text on the left with pad up to length: padLeft("7", '0', 2) gives "07".
     */
    public static String padLeft(String text, char pad, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = text.length(); i < length; i++) builder.append(pad);
        return builder.append(text).toString();
    }
}
