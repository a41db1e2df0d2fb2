/*
 * Loads the saved map from an emoji's unicodeString to its chosen tone position, stored as JSON in
 * Preferences. When the preference is missing, fails to parse with JsonParseException, or parses
 * to null, a new empty LinkedHashMap is returned instead.
 */
package im.grouvi.app.ui.emoji

import com.google.gson.JsonParseException
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.Preferences
import java.util.LinkedHashMap

internal object EmojiManagerSelectedSkinTones : Function0<Map<String, Int>> {

    override fun invoke(): Map<String, Int> {
        val serializedSelectedSkins = Preferences.selectedEmojiSkinTones
        if (serializedSelectedSkins != null) {
            var emojis: Map<String, Int>? = null
            try {
                emojis = GsonFactory.gson.fromJson(serializedSelectedSkins, EmojiManagerSelectedSkinTonesTypeToken().type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }

            if (emojis != null) {
                return emojis
            }
        }
        return LinkedHashMap()
    }
}
