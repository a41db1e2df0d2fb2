/*
 * A tag of type COLOR, whose value TagApplier passes to Color.parseColor.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class ColorTag : Tag() {
    init {
        type = TagType.COLOR
    }
}
