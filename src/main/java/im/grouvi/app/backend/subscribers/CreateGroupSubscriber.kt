/*
 * Turns a 422 response from group creation into calls to overridable hooks, one for each
 * recognised error key. Every hook does nothing by default, so a subclass overrides only the cases
 * it reacts to.
 */
package im.grouvi.app.backend.subscribers

import im.grouvi.app.backend.ViewModelApiSubscriber
import java.io.IOException

abstract class CreateGroupSubscriber<T> : ViewModelApiSubscriber<T>() {
    @Throws(IOException::class)
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 422 && errorKeys.isNotEmpty()) {
            // Every key is checked, so a response listing both a taken and a profane title fires
            // both hooks, in the order the keys arrive.
            for (error in errorKeys) {
                when (error) {
                    "title_has_already_been_taken" -> onExistingTitle()
                    "title_profane" -> onProfaneTitle()
                    "owner_not_allowed_to_create_group" -> onGroupCreationNotAllowed()
                    "owner_not_allowed_to_create_anonymous_group" -> onAnonymousGroupCreationNotAllowed()
                }
            }
        }
    }

    open fun onExistingTitle() {
    }

    open fun onProfaneTitle() {
    }

    open fun onGroupCreationNotAllowed() {
    }

    open fun onAnonymousGroupCreationNotAllowed() {
    }
}
