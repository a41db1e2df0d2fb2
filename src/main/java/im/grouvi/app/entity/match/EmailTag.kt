/*
 * A tag of type EMAIL, rendered by TagApplier as a URLSpan of its value.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class EmailTag : Tag() {
    init {
        type = TagType.EMAIL
    }
}
