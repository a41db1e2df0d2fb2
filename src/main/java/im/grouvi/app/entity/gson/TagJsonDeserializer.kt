/*
 * Maps a JSON tag's "type" string to one of eight Tag subclasses by comparing it with TagType
 * rawValues. Gson then binds the same object to the chosen class.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.TagType
import im.grouvi.app.entity.match.ArticleLinkTag
import im.grouvi.app.entity.match.ColorTag
import im.grouvi.app.entity.match.EmailTag
import im.grouvi.app.entity.match.ItalicTag
import im.grouvi.app.entity.match.LinkTag
import im.grouvi.app.entity.match.PhoneNumberTag
import im.grouvi.app.entity.match.StrongItalicTag
import im.grouvi.app.entity.match.StrongTag
import im.grouvi.app.entity.match.Tag
import java.lang.reflect.Type

/**
 * implementation of [JsonDeserializer], used to deserialize [Tag]
 */
class TagJsonDeserializer : JsonDeserializer<Tag> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext
    ): Tag? {
        val tagJsonObject = json.asJsonObject
        val type = tagJsonObject["type"]?.asString
        // Each branch is an exact string comparison, checked in order, and the first match decides
        // the class. Null or unknown types fall through to null.
        val c: Class<out Tag>? = when {
            type == TagType.LINK.rawValue -> LinkTag::class.java
            type == TagType.EMAIL.rawValue -> EmailTag::class.java
            type == TagType.PHONE_NUMBER.rawValue -> PhoneNumberTag::class.java
            type == TagType.COLOR.rawValue -> ColorTag::class.java
            type == TagType.STRONG.rawValue -> StrongTag::class.java
            type == TagType.ITALIC.rawValue -> ItalicTag::class.java
            type == TagType.STRONG_ITALIC.rawValue -> StrongItalicTag::class.java
            type == TagType.ARTICLE_LINK.rawValue -> ArticleLinkTag::class.java
            else -> null
        }

        // Returning null instead of throwing means a tag of an unknown type is dropped as null,
        // and the rest of the document is still read.
        return if(c != null) context.deserialize(tagJsonObject, c) else null
    }

}
