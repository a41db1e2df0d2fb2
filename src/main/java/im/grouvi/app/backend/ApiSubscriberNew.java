package im.grouvi.app.backend;

import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import im.grouvi.app.App;
import im.grouvi.app.GsonFactory;
import im.grouvi.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import rx.Subscriber;

/**
 * Splits a request's outcome into callbacks, all no-ops unless overridden. onFinish always runs
 * last, after success or failure. Known errors carry no UI here; subclasses choose how to show
 * them.
 */
public abstract class ApiSubscriberNew<T> extends Subscriber<T> {
    static final int ERROR_SERVER_DOWN = 502;
    static final int ERROR_SERVER_MAINTENANCE = 503;

    @Override
    public void onNext(T result) {
        onSuccess(result);
    }

    @Override
    public void onCompleted() {
        onSuccess();
        onFinish();
    }

    /**
     * Server down (502, 503) goes to onServerDown, any other HTTP status to the three-argument
     * onFailure, network failures to onNoConnection; onFailure() follows in every case.
     */
    @Override
    public void onError(Throwable e) {
        Log.e("ApiSubscriber", "request error: ", e);
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            if (code == ERROR_SERVER_DOWN || code == ERROR_SERVER_MAINTENANCE) {
                onServerDown();
            } else {
                Map<String, Object> errorData = parseErrorData((HttpException) e);
                onFailure(code, getErrorKeys(errorData), errorData);
            }
        } else if (e instanceof IOException) {
            onNoConnection();
        } else {
            onKnownError(R.string.general_error);
        }
        onFailure();
        onFinish();
    }

    public void onSuccess(T result) {
    }

    /**
     * Runs when the stream completes, so requests without a body (Void, Unit) can use it.
     */
    public void onSuccess() {
    }

    /**
     * errorData is the JSON error body (null when absent or not an object); errorKeys are the
     * strings of its "errors" array.
     */
    public void onFailure(int code, List<String> errorKeys, Map<String, Object> errorData) {
        onKnownError(R.string.general_error);
    }

    public void onFailure() {
    }

    public void onFinish() {
    }

    public void onNoConnection() {
        onKnownError(R.string.no_internet_connection);
    }

    public void onServerDown() {
        onKnownError(R.string.server_down);
    }

    public void onKnownError(int message) {
        onKnownError(App.Companion.s(message));
    }

    public void onKnownError(String message) {
    }

    static Map<String, Object> parseErrorData(HttpException e) {
        ResponseBody body = e.response().errorBody();
        if (body == null) return null;
        try {
            return GsonFactory.INSTANCE.getGson().fromJson(body.string(), new TypeToken<Map<String, Object>>() {}.getType());
        } catch (IOException | JsonParseException ex) {
            return null;
        }
    }

    static List<String> getErrorKeys(Map<String, Object> errorData) {
        List<String> keys = new ArrayList<>();
        Object errors = errorData != null ? errorData.get("errors") : null;
        if (errors instanceof List) {
            for (Object error : (List<?>) errors) {
                keys.add(String.valueOf(error));
            }
        }
        return keys;
    }
}
