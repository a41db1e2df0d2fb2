/*
 * A tag of type STRONG_ITALIC, rendered by TagApplier as a bold-italic StyleSpan.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class StrongItalicTag : Tag() {
    init {
        type = TagType.STRONG_ITALIC
    }
}
