/*
 * Returns the first message of a list, or null when the list is empty.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.Message

import rx.functions.Func1

private object FirstMessageMapper : Func1<List<Message>, Message?> {

    override fun call(messages: List<Message>): Message? {
        return messages.firstOrNull()
    }

}
