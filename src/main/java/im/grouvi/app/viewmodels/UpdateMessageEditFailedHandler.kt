/*
 * On a failed edit request, logs the throwable, posts the edit-failed string to the view model's
 * error event and resets that message by server id.
 */
package im.grouvi.app.viewmodels

import android.util.Log

import im.grouvi.app.R

internal class UpdateMessageEditFailedHandler(
    private val subscriber: UpdateMessageSubscriber
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        Log.e("CHATEDITOR", "Edit Failed: ", throwable)
        subscriber.viewModel.errorLiveEvent.value = R.string.message_edit_failed
        subscriber.viewModel.resetFailedMessage(subscriber.message.serverId)
    }

}
