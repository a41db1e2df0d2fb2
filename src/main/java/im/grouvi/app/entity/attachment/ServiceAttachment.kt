/*
 * Base for attachments shown with a title, a subtitle and an optional image URL, each supplied by
 * subclasses.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

abstract class ServiceAttachment : Attachment {
    constructor() : super()
    protected constructor(cursor: Cursor) : super(cursor) {}

    abstract val  title: String
    abstract val subtitle: String
    abstract val imageUrl: String?
}
