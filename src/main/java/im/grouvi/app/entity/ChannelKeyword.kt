package im.grouvi.app.entity

class ChannelKeyword {

    var id: Long = 0

    var key: String? = null

    var displayedKey: String? = null

    var count: Int = 0
}
