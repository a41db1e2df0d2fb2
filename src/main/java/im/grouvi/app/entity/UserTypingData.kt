package im.grouvi.app.entity

/**
 * Starts as not typing, with an empty name and membershipId 0.
 */
class UserTypingData {
  var isTyping = false

  var name = ""

  var membershipId: Long = 0
}
