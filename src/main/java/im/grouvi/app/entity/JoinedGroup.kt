/*
 * Wraps the joined group channel, which throws if read before it is set.
 */
package im.grouvi.app.entity

class JoinedGroup {
    lateinit var channel: GroupChannel
}
