/*
 * Contact card attachment that keeps name and number as strings in the details map. contact builds
 * a Contact only when both values are present strings, and returns null otherwise.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import im.grouvi.app.entity.Contact

open class ContactAttachment : Attachment {

    init {
        this.type = AttachmentType.CONTACT
    }

    constructor() : super()

    constructor(cursor: Cursor) : super(cursor) {
        this.type = AttachmentType.CONTACT
    }

    /**
     * The setters write straight into details, so both values reach attachment_data through
     * bindUpdate.
     */
    constructor(name: String, number: String) : super() {
        this.type = AttachmentType.CONTACT
        this.name = name
        this.number = number
    }

    var name: String?
        get() = details["name"] as? String
        set(value) {
            details["name"] = value
        }

    var number: String?
        get() = details["number"] as? String
        set(value) {
            details["number"] = value
        }


    val contact: Contact?
        get() {
            val  name = this.name
            val  number = this.number
            return if (name != null && number != null) {
                Contact(name, number)
            } else null
        }

}
