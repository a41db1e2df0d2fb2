/*
 * Forwards a 422 response that carries a body to onUnprocessableEntity with its error keys and raw
 * body; other responses, including a 422 without a body, reach no hook.
 */
package im.grouvi.app.backend.subscribers

import im.grouvi.app.backend.ApiSubscriberNew
import java.io.IOException

abstract class UnregisteredUserSubscriber<T> : ApiSubscriberNew<T>() {
    @Throws(IOException::class)
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 422 && body != null) {
            onUnprocessableEntity(errorKeys, body)
        }
    }

    open fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
    }
}
