/*
 * Starts a MessageSender for each message and keeps it in a synchronized map keyed by the message
 * uuid, so cancelSender and removeSender can find it later. A message with a null uuid is still
 * sent but never tracked.
 */
package im.grouvi.app.jobs

import im.grouvi.app.entity.ContentMessage
import java.util.Collections

object MessageSenderPool {

    private val senders: MutableMap<String?, MessageSender> = Collections.synchronizedMap(HashMap())

    fun startSender(message: ContentMessage) {
        val sender = MessageSender(message)
        if (message.uuid != null) {
            senders[message.uuid] = sender
        }
        sender.send()
    }

    fun cancelSender(uuid: String?) {
        if (senders.containsKey(uuid)) {
            senders[uuid]?.cancel()
        }
    }

    fun removeSender(uuid: String?) {
        if (senders.containsKey(uuid)) {
            senders.remove(uuid)
        }
    }

}
