/*
 * Describes a set of hidden channels; channelsCount is the size of the id set, so a repeated id
 * counts once.
 */
package im.grouvi.app.entity

class HiddenChannelsParams(val channelsIds: Set<Long>, val unreadChannelsCount: Int) {
    val channelsCount: Int
        get() = channelsIds.size
}
