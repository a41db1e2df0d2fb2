/*
 * Turns a JSON post block into the PostBlock subclass named by its "type" string. The string is
 * compared with the rawValue of each PostBlockType constant. The chosen class and the untouched
 * JSON object go back to Gson for field binding.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.entity.post.PostBlockType
import java.lang.reflect.Type

class PostBlockJsonDeserializer : JsonDeserializer<PostBlock> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext): PostBlock? {
        val jsonObject = json.asJsonObject

        val type = jsonObject["type"]?.asString
        // Conditions are checked top to bottom and the first equal rawValue wins. A null or
        // unlisted type matches no branch.
        val c : Class<out PostBlock>? = when {
            type == PostBlockType.TEXT.rawValue -> PostBlockText::class.java
            type == PostBlockType.TEXT_H1.rawValue -> PostBlockTextH1::class.java
            type == PostBlockType.TEXT_H2.rawValue -> PostBlockTextH2::class.java
            type == PostBlockType.TEXT_H3.rawValue -> PostBlockTextH3::class.java
            type == PostBlockType.TEXT_CODE.rawValue -> PostBlockTextCode::class.java
            type == PostBlockType.TEXT_QUOTE.rawValue -> PostBlockTextQuote::class.java
            // Unordered and ordered list items both become PostBlockTextListItem. The original
            // "type" value stays in the JSON passed on, so the list kind is not lost at this step.
            type == PostBlockType.TEXT_UNORDERED_LIST.rawValue
                    || type == PostBlockType.TEXT_ORDERED_LIST.rawValue -> PostBlockTextListItem::class.java
            type == PostBlockType.ATTACHMENT.rawValue -> PostBlockAttachment::class.java
            else -> null
        }

        // An unrecognised block yields null instead of an exception, so Gson stores null wherever
        // that block would have gone.
        return if(c != null) context.deserialize(jsonObject, c) else null
    }

}
