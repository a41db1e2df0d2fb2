/*
 * Mutable holder of a type, defaulting to TEXT, a string value and an optional tag.
 */
package im.grouvi.app.adapters

import im.grouvi.app.entity.match.Tag

class PostBlockClickedItem {
    enum class Type {
        LINK,
        TEXT
    }

    var type = Type.TEXT
    var value = ""
    var tag: Tag? = null

    val isLink: Boolean
        get() = type == Type.LINK
}
