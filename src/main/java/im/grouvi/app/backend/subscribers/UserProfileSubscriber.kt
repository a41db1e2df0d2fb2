/*
 * Passes every 422 response to onUnprocessableEntity, and other codes are ignored.
 */
package im.grouvi.app.backend.subscribers

import android.content.Context
import im.grouvi.app.backend.ApiSubscriber
import java.io.IOException

abstract class UserProfileSubscriber<T>(context: Context) : ApiSubscriber<T>(context) {
    val UNPROCESSABLE_ENTITY = 422

    @Throws(IOException::class)
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == UNPROCESSABLE_ENTITY) {
            // A missing body becomes an empty map, so the hook still fires when the server sends
            // none.
            onUnprocessableEntity(errorKeys, body ?: mapOf())
        }
    }

    open fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
    }
}
