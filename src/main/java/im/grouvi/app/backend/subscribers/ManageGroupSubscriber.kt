/*
 * Dispatches 422 error keys from group edits to onProfaneTitle and onExistingTitle, each a no-op
 * unless overridden; other codes and unrecognised keys are ignored.
 */
package im.grouvi.app.backend.subscribers

import android.app.Activity
import im.grouvi.app.backend.ApiSubscriber
import java.io.IOException

abstract class ManageGroupSubscriber<T>(activity: Activity) : ApiSubscriber<T>(activity) {
    @Throws(IOException::class)
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 422 && errorKeys.isNotEmpty()) {
            // Each key is handled in turn, so both hooks can fire for one response.
            for (error in errorKeys) {
                when (error) {
                    "title_profane" -> onProfaneTitle()
                    "title_has_already_been_taken" -> onExistingTitle()
                }
            }
        }
    }

    open fun onProfaneTitle() {
    }

    open fun onExistingTitle() {
    }
}
