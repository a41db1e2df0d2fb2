/*
 * Image preview tagged with the GIF subtype; everything else is inherited from
 * ImagePreviewAttachment.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

class GifPreviewAttachment : ImagePreviewAttachment {

    init {
        this.subtype = LinkPreviewType.GIF
    }

    constructor() : super()

    constructor(cursor: Cursor) : super(cursor) {
        this.subtype = LinkPreviewType.GIF
    }

}
