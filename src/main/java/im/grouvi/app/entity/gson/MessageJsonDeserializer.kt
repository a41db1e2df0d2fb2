/*
 * Reads the JSON "type" field and hands the same object back to Gson bound to EventMessage or
 * ContentMessage, so callers asking for Message get a concrete subclass.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.EventMessage
import im.grouvi.app.entity.Message
import java.lang.reflect.Type

class MessageJsonDeserializer : JsonDeserializer<Message> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext
    ): Message? {
        val messageJsonObject = json.asJsonObject
        // "UserMessage" maps to ContentMessage. A missing key or any other value returns null
        // instead of throwing.
        return when(messageJsonObject["type"]?.asString) {
            "EventMessage" -> context.deserialize(messageJsonObject, EventMessage::class.java)
            "UserMessage" -> context.deserialize(messageJsonObject, ContentMessage::class.java)
            else -> null
        }
    }

}
