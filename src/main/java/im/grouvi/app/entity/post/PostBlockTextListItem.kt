package im.grouvi.app.entity.post

class PostBlockTextListItem : PostBlockText() {

    init {
        type = PostBlockType.TEXT_UNORDERED_LIST
    }

    /**
     * Null shows a bullet; any number, even zero, shows as "N.".
     */
    var order: Int? = null

    // Bullet for unordered items, "N." for ordered ones
    fun displayOrder(): String = if (order == null) "\u2022" else "$order."
}
