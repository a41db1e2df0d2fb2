/*
 * On any error, rolls back the held instant action, whatever the throwable is.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.InstantAction

private class LikeMessageRollback(
    private val instantAction: InstantAction
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        instantAction.rollback()
    }

}
