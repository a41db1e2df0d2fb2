// Part of the stand-in server (see StandInServer): JSON as the app's GsonFactory reads it (snake_case keys are
// written by the rows themselves; dates as DateHelper.serverDateFormat).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public final class Json {
    private static final Gson GSON = new GsonBuilder().create();

    private Json() {
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }

    public static Map<String, Object> read(String json) {
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }

    public static Object parse(String json) {
        return GSON.fromJson(json, Object.class);
    }

    public static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String now() {
        return date(new Date());
    }
}
