package im.grouvi.app.entity

/**
 * Starts as not typing, with an empty name and membershipId 0; channelId names the chat it is for.
 */
class UserTypingData {
  var isTyping = false

  var name = ""

  var membershipId: Long = 0

  var channelId: Long = 0
}
