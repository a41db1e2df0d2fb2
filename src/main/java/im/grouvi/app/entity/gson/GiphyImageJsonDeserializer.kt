/*
 * Builds a GiphyImage from a Giphy result by taking URLs from several renditions inside "images",
 * and the size and dimensions from the "original" rendition. Without an "images" object the result
 * is null.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.GiphyImage
import java.lang.reflect.Type

class GiphyImageJsonDeserializer : JsonDeserializer<GiphyImage> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): GiphyImage? {
        val jsonObject = json.asJsonObject
        return jsonObject?.getAsJsonObject("images")?.let { images ->
            GiphyImage().apply {
                images.get("fixed_height_small")?.asJsonObject?.get("url")?.asString?.let { smallUrl = it }
                images.get("fixed_height_small_still")?.asJsonObject?.get("url")?.asString?.let { fixedHeightThumbUrl = it }
                images.get("original")?.asJsonObject?.get("url")?.asString?.let { originalUrl = it }
                images.get("fixed_width_small_still")?.asJsonObject?.get("url")?.asString?.let { thumbUrl = it }
                // asInt also parses numeric strings, and a key that is absent leaves the field at
                // its default, while a non-numeric value throws NumberFormatException.
                images.get("original")?.asJsonObject?.get("size")?.asInt?.let { size = it }
                images.get("original")?.asJsonObject?.get("width")?.asInt?.let { width = it }
                images.get("original")?.asJsonObject?.get("height")?.asInt?.let { height = it }
            }
        }
    }
}
