/*
 * A tag of type STRONG, rendered by TagApplier as a bold StyleSpan.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class StrongTag : Tag() {
    init {
        type = TagType.STRONG
    }
}
