/*
 * Media attachment tagged IMAGE that can be built empty, from a MediaEntry or from a database row.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import im.grouvi.app.entity.MediaEntry

class ImageAttachment : MediaAttachment {

    init {
        this.type = AttachmentType.IMAGE
    }

    constructor() : super()

    constructor(entry: MediaEntry) : super(entry) {
        this.type = AttachmentType.IMAGE
    }

    constructor(cursor: Cursor) : super(cursor) {
        this.type = AttachmentType.IMAGE
    }

}
