/*
 * Stores a content message inside a group attachment by keeping it in details as a map built from
 * JSON. The setter serializes the message and reparses it into a map. The getter turns the stored
 * value back into JSON and parses a ContentMessage. It returns a new empty message when the value
 * is absent or malformed. The cursor constructor runs this round trip once and writes the result
 * back through the setter.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ContentMessage

class MessageAttachment : GroupAttachment {
    constructor() {
        type = AttachmentType.MESSAGE
    }

    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.MESSAGE
        // Normalizes whatever the row held into the same map shape the setter produces; on a parse
        // failure the stored value stays as it was.
        details["message"].toJsonString()?.let { value ->
            try {
                GsonFactory.gson.fromJson<ContentMessage>(value, object : TypeToken<ContentMessage>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }?.let {
            this.message = it
        }
    }

    var message: ContentMessage
        get() {
            return details["message"].toJsonString()?.let { value ->
                try {
                    GsonFactory.gson.fromJson<ContentMessage>(value, object : TypeToken<ContentMessage>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            } ?: ContentMessage()
        }
        set(value) {
            // If the reparse fails, null is stored under "message", so the getter later returns an
            // empty message.
            details["message"] = value.toJsonString()?.let {
                try {
                    GsonFactory.gson.fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }
        }
}
