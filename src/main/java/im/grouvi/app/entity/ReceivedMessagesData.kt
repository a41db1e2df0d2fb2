/*
 * Holds received messages and counts ContentMessage entries anew on every read.
 */
package im.grouvi.app.entity

class ReceivedMessagesData(val messages: List<Message>) {
	val contentMessagesCount: Int
		get() {
			return messages.count { it is ContentMessage }
		}
}
