/*
 * Keeps in memory, per channel id, the last saved input entry and chat position. Each save first
 * removes any item with the same channel id and then appends the new one, so each list holds at
 * most one item per channel. Lookups scan each list for the first match, and reset drops both
 * lists.
 */
package im.grouvi.app.helpers

import im.grouvi.app.entity.ChatPosition
import im.grouvi.app.entity.InputEntry

object StateKeeper {
    private var inputEntryList: MutableList<InputEntry> = ArrayList()
    private var chatPositionList: MutableList<ChatPosition> = ArrayList()

    fun reset() {
        inputEntryList = ArrayList()
        chatPositionList = ArrayList()
    }

    fun saveInputEntry(inputEntry: InputEntry) {
        getInputEntry(inputEntry.channelId)?.let {
            inputEntryList.remove(it)
        }
        inputEntryList.add(inputEntry)
    }

    fun getInputEntry(groupId: Long): InputEntry? {
        for (inputEntry in inputEntryList) {
            if (inputEntry.channelId == groupId) {
                return inputEntry
            }
        }
        return null
    }

    fun saveChatPosition(chatPosition: ChatPosition) {
        getChatPosition(chatPosition.channelId)?.let {
            chatPositionList.remove(it)
        }
        chatPositionList.add(chatPosition)
    }

    fun getChatPosition(groupId: Long): ChatPosition? {
        chatPositionList.forEach { position ->
            if (position.channelId == groupId) {
                return position
            }
        }
        return null
    }

    /**
     * Input entries have no single removal; only reset clears them.
     */
    fun removeChatPosition(channelId: Long) {
        getChatPosition(channelId)?.let {
            chatPositionList.remove(it)
        }
    }
}
