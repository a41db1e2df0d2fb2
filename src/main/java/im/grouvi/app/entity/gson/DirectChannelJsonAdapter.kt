/*
 * Reads and writes one-to-one channels, reducing the two participant objects in the JSON to the
 * single user the channel keeps. serialize writes only that user, as "user1", along with the id,
 * deletion flag and creation time.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.AppSession
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.User
import java.lang.reflect.Type
import java.util.Date

class DirectChannelJsonAdapter : JsonSerializer<DirectChannel>, JsonDeserializer<DirectChannel> {
    override fun serialize(
        channel: DirectChannel,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement? {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", channel.id)
        jsonObject.addProperty("type", "Direct")
        jsonObject.addProperty("is_deleted", channel.deleted)
        jsonObject.add("created_at", context.serialize(channel.createdAt))
        jsonObject.add("user1", context.serialize(channel.user, User::class.java))

        return jsonObject
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): DirectChannel? {
        val jsonObject = json.asJsonObject
        return DirectChannel().apply {

            jsonObject?.get("id")?.let { id = it.asLong }

            // A missing "created_at" passes null, for which Gson returns null, and a null result,
            // including one from a date adapter that fails to parse, leaves createdAt at its
            // default.
            context.deserialize<Date>(jsonObject["created_at"], Date::class.java)
                ?.let { createdAt = it }

            jsonObject?.get("is_deleted")?.let { deleted = it.asBoolean }

            val user1 =
                jsonObject.getAsJsonObject("user1")
                    ?.let { context.deserialize<User>(it, User::class.java) }
            val user2 =
                jsonObject.getAsJsonObject("user2")
                    ?.let { context.deserialize<User>(it, User::class.java) }

            // Prefer the participant that isn't the signed-in user
            user =
                when {
                    // Example: with signed-in id 5, user1 id 5 and user2 id 7 gives user2, while
                    // user1 id 7 gives user1 whatever user2 is. If user1 is the signed-in user and
                    // user2 is absent, user1 is kept, and with neither present an empty User() is
                    // used.
                    user1 != null && user1.id != AppSession.user?.id -> user1
                    user2 != null -> user2
                    else -> user1 ?: User()
                }
        }
    }
}
