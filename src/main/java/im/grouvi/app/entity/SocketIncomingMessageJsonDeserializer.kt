/*
 * A Gson deserializer that turns an incoming socket JSON object into a SocketIncomingMessage. It
 * keeps the data element as JSON text, settles the type, and then fills the fields that only
 * certain types carry.
 */
package im.grouvi.app.entity

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import im.grouvi.app.SocketIncomingMessage

import java.lang.reflect.Type

class SocketIncomingMessageJsonDeserializer : JsonDeserializer<SocketIncomingMessage> {
	override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SocketIncomingMessage {
		val result = json?.asJsonObject
		val message = SocketIncomingMessage()
		// Stored as serialized JSON text, or null when data is absent.
		message.data = result?.get("data")?.toString()
		// the message kind may come under any of these keys; the last one present wins
		for (entry in listOf("type", "entity", "error")) {
			val value = result?.get(entry)?.asString
			if (value != null) {
				message.type = value
			}
		}

		// Only these three types get extra fields: sync_data parses data.user through the context,
		// and rate-app treats a missing last_time as false.
		when (message.type) {
			"sync_data" -> message.syncDataUser = context?.deserialize<User>(result?.get("data")?.asJsonObject?.get("user"), User::class.java)
			"rate-app" -> message.rateAppLastTime = result?.get("last_time")?.asBoolean ?: false
			"soft-update-needed" -> message.softUpdateNewerVersion = result?.get("newer_version")?.asString
		}

		return message
	}
}
