/*
 * Each emitted item goes to onSuccess. onFinish runs once at the end, either on completion or
 * after the error handler has run. Status codes and error-body parsing are shared with
 * ApiSubscriberNew. There is no onServerDown or no-argument onFailure here: server down goes
 * straight to onKnownError, and onKnownError does nothing unless a subclass overrides it.
 */
package im.grouvi.app.backend;

import android.util.Log;

import im.grouvi.app.R;

import io.reactivex.subscribers.DisposableSubscriber;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit2.HttpException;

/**
 * The RxJava 2 counterpart of ApiSubscriberNew, for Flowables. Every failure that reaches no
 * overridden handler ends in onKnownError with a string resource id.
 */
public abstract class ApiSubscriberNewRx2<T> extends DisposableSubscriber<T> {

    @Override
    public void onNext(T result) {
        onSuccess(result);
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    @Override
    public void onError(Throwable e) {
        Log.e("ApiSubscriberRx2", "request error: ", e);
        // Retrofit raises HttpException for a response with a non-2xx status.
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            if (code == ApiSubscriberNew.ERROR_SERVER_DOWN || code == ApiSubscriberNew.ERROR_SERVER_MAINTENANCE) {
                onKnownError(R.string.server_down);
            } else {
                Map<String, Object> errorData = ApiSubscriberNew.parseErrorData((HttpException) e);
                onFailure(code, ApiSubscriberNew.getErrorKeys(errorData), errorData);
            }
        } else if (e instanceof IOException) {
            onNoConnection();
        } else {
            onKnownError(R.string.general_error);
        }
        // Called after every branch above, so cleanup in onFinish happens once, whichever handler
        // ran.
        onFinish();
    }

    public void onSuccess(T result) {
    }

    /**
     * Same arguments as ApiSubscriberNew.onFailure.
     */
    public void onFailure(int code, List<String> errorKeys, Map<String, Object> errorData) {
        onKnownError(R.string.general_error);
    }

    public void onFinish() {
    }

    public void onNoConnection() {
        onKnownError(R.string.no_internet_connection);
    }

    public void onKnownError(int message) {
    }
}
