package im.grouvi.app.backend

import android.content.Context
import android.widget.Toast

/**
 * Like ApiSubscriberNew, but every known error (no connection, server down, a failed request) is
 * shown as a toast in the given context.
 */
abstract class ApiSubscriber<T>(private val context: Context) : ApiSubscriberNew<T>() {

    override fun onKnownError(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
