package kg.mobilnik.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One request to the Mobilnik API. post starts it in the background; the result reaches the then
 * or error callback on the main thread, so callbacks chained right after post are always set.
 */
public class RequestService {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Then onSuccess;
    private Then onError;

    /**
     * POSTs args as a JSON body to Utils.API_URL_MOBILNIK + path. A 2xx JSON object goes to then.
     * A failed call, a non-2xx code or a body that is not a JSON object goes to error; the server's
     * JSON is passed on when it has a "message", otherwise an object with "message" is built.
     */
    public RequestService post(String path, JSONObject args) {
        try {
            Request request = new Request.Builder()
                    .url(Utils.API_URL_MOBILNIK + path)
                    .post(RequestBody.create(JSON, args.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(false, errorObject(String.valueOf(e.getLocalizedMessage())));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JSONObject data;
                    try {
                        data = new JSONObject(response.body().string());
                    } catch (Exception e) {
                        deliver(false, errorObject(response.isSuccessful() ? String.valueOf(e.getLocalizedMessage()) : "HTTP " + response.code()));
                        return;
                    }
                    if (response.isSuccessful()) {
                        deliver(true, data);
                    } else {
                        deliver(false, data.has("message") ? data : errorObject("HTTP " + response.code()));
                    }
                }
            });
        } catch (Exception e) {
            deliver(false, errorObject(String.valueOf(e.getLocalizedMessage())));
        }
        return this;
    }

    public RequestService then(Then onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public RequestService error(Then onError) {
        this.onError = onError;
        return this;
    }

    private void deliver(final boolean success, final JSONObject data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Then callback = success ? onSuccess : onError;
                if (callback != null) callback.run(data);
            }
        });
    }

    private static JSONObject errorObject(String message) {
        JSONObject obj = new JSONObject();
        Utils.safePut(obj, "message", message);
        return obj;
    }
}
