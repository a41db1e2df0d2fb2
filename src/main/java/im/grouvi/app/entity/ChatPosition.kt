package im.grouvi.app.entity

class ChatPosition(var channelId: Long, var serial: Long, var topOffset: Int)
