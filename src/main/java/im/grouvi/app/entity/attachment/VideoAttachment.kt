/*
 * A media attachment tagged VIDEO; each constructor defers to the matching MediaAttachment
 * constructor and then sets the type.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

import im.grouvi.app.entity.MediaEntry

class VideoAttachment : MediaAttachment {
    constructor() {
        type = AttachmentType.VIDEO
    }

    constructor(entry: MediaEntry) : super(entry) {
        type = AttachmentType.VIDEO
    }

    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.VIDEO
    }
}
