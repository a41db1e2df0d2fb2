/*
 * Routes Channel values to DirectChannel or GroupChannel handling, by runtime class when writing
 * and by the "type" field when reading. Both directions delegate with the concrete class, so that
 * subclass's own adapter or Gson's reflective mapping does the field work.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import java.lang.reflect.Type

class ChannelJsonAdapter : JsonDeserializer<Channel>, JsonSerializer<Channel> {
    override fun serialize(
        channel: Channel,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement? =
        when (channel) {
            is DirectChannel -> {
                context.serialize(channel, DirectChannel::class.java)
            }
            is GroupChannel -> {
                context.serialize(channel, GroupChannel::class.java)
            }
            else -> null
        }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): Channel? {
        val jsonObject = json.asJsonObject
        return jsonObject?.get("type")?.asString?.let {
            // Matching is exact and case-sensitive: "Direct" is what DirectChannelJsonAdapter
            // writes, while a missing type or any other value, such as "group", gives null.
            when (it) {
                "Group" -> context.deserialize<Channel>(
                    jsonObject,
                    GroupChannel::class.java
                )
                "Direct" -> context.deserialize<Channel>(
                    jsonObject,
                    DirectChannel::class.java
                )
                else -> null
            }
        }
    }
}
