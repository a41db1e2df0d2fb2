/*
 * A tag of type LINK, rendered by TagApplier as a URLSpan of its value.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class LinkTag : Tag() {
    init {
        type = TagType.LINK
    }
}
