/*
 * Waits for an upstream string stream to complete, then sends the message's edit to the backend,
 * ignoring every emitted string. Upstream failures and edit-request failures end the same way,
 * with an edit-failed error event and a reset of the message by server id.
 */
package im.grouvi.app.viewmodels

import android.util.Log

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ContentMessage

import java.util.HashMap

import rx.Subscriber
import rx.exceptions.CompositeException

internal class UpdateMessageSubscriber(
    internal val viewModel: AbstractChatViewModel,
    internal val message: ContentMessage
) : Subscriber<String>() {

    override fun onCompleted() {
        val messageUpdate = HashMap<String, Any?>()
        val messageData = message.messageToData().toMutableMap()
        // pendingUrl is read when the stream completes, and a null value leaves out the
        // pending_url key.
        viewModel.pendingUrl?.let { messageData["pending_url"] = it }
        messageUpdate["data"] = messageData
        message.reply?.let { messageUpdate["replied_message_id"] = it.serverId }
        ApiClient.service.editMessage(
            message.serverId, messageUpdate
        ).subscribeAsync(
            viewModel.subscriptions, onError = UpdateMessageEditFailedHandler(
                this
            )
        )
    }

    override fun onNext(s: String) {}

    override fun onError(e: Throwable) {
        // Only a CompositeException's inner exceptions are logged; any other error reaches the UI
        // unlogged.
        if (e is CompositeException) {
            for (exception in e.exceptions) {
                Log.e("CHATEDITOR", "Send Failed: ", exception)
            }
        }
        viewModel.errorLiveEvent.value = R.string.message_edit_failed
        viewModel.resetFailedMessage(message.serverId)
    }

}
