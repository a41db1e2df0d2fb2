/*
 * A tag of type ITALIC, rendered by TagApplier as an italic StyleSpan.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class ItalicTag : Tag() {
    init {
        type = TagType.ITALIC
    }
}
