/*
 * Converts Date values to and from the string form that DateHelper produces and parses.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.core.LogHelper
import im.grouvi.app.helpers.DateHelper
import java.lang.reflect.Type
import java.util.Date

class GsonUTCDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(
        date: Date,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement? {
        return JsonPrimitive(DateHelper.formatDateForServer(date))
    }

    override fun deserialize(
        jsonElement: JsonElement,
        type: Type,
        jsonDeserializationContext: JsonDeserializationContext
    ): Date? {
        // Any failure, including an element that has no string form, is logged and turned into
        // null, so one bad date doesn't abort reading the enclosing object and the caller gets
        // null for that value.
        return try {
            DateHelper.parseDate(jsonElement.asString)
        } catch (e: Exception) {
            LogHelper.e(e)
            null
        }
    }
}
