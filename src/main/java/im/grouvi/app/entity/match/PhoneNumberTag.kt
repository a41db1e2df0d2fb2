/*
 * A tag of type PHONE_NUMBER, rendered by TagApplier as a URLSpan of its value.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class PhoneNumberTag : Tag() {
    init {
        type = TagType.PHONE_NUMBER
    }
}
