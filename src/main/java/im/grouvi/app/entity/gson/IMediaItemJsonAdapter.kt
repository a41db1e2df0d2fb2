/*
 * Stores IMediaItem values inside an envelope that holds the implementation's class name under
 * "CLASSNAME" and its serialized fields under "DATA", so the concrete type survives a round trip.
 * Reading resolves the name back to a class, checks that it implements IMediaItem and lets Gson
 * fill it from the inner object.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.entity.attachment.IMediaItem
import java.lang.reflect.Type

class IMediaItemJsonAdapter : JsonDeserializer<IMediaItem>, JsonSerializer<IMediaItem> {

    private val CLASSNAME: String = "CLASSNAME"
    private val DATA: String = "DATA"

    @Throws(JsonParseException::class)
    override fun deserialize(jsonElement: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): IMediaItem {
        val jsonObject = jsonElement.asJsonObject
        val prim = jsonObject.get(CLASSNAME) as JsonPrimitive
        val className = prim.asString
        val klass = getObjectClass(className)
        return context.deserialize(jsonObject.get(DATA), klass)
    }

    @Throws(JsonParseException::class)
    override fun serialize(src: IMediaItem, typeOfSrc: Type?, context: JsonSerializationContext): JsonElement {
        val result = JsonObject()
        result.addProperty(CLASSNAME, src.javaClass.name)
        // context.serialize without a type uses the runtime class, so DATA holds the concrete
        // item's fields rather than only what IMediaItem declares.
        result.add(DATA, context.serialize(src))
        return result
    }

    @Throws(JsonParseException::class)
    fun getObjectClass(className: String): Class<*> {
        val klass = try {
            // Passing false loads the class without running its static initialisers.
            Class.forName(className, false, IMediaItem::class.java.classLoader)
        } catch (e: ClassNotFoundException) {
            throw JsonParseException(e.message)
        }
        // Rejecting names that aren't IMediaItem implementations limits which classes a stored
        // CLASSNAME can make Gson instantiate.
        if (!IMediaItem::class.java.isAssignableFrom(klass)) {
            throw JsonParseException("Unexpected media item class: $className")
        }
        return klass
    }
}
