/*
 * Pairs a channel id with a message serial, with value equality from the data class.
 */
package im.grouvi.app.entity

data class MessageInfo(val channelId: Long, val serial: Long)
