/*
 * Republishes a non-null message through SyncData's shared subject as a one-message batch; null
 * input is ignored.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.Message
import im.grouvi.app.entity.SyncData

import rx.functions.Action1

private object ResetFailedMessageAction : Action1<Message?> {

    override fun call(message: Message?) {
        message?.let {
            SyncData.subject.onNext(SyncData(messages = listOf(it)))
        }
    }

}
