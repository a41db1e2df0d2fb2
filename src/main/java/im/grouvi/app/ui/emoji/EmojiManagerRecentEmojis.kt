/*
 * Loads the recent-emoji list saved as JSON in Preferences. A missing preference, a
 * JsonParseException, or a null parse result all fall back to EmojiManager.getDefaultRecent(); any
 * other exception is not caught here.
 */
package im.grouvi.app.ui.emoji

import com.google.gson.JsonParseException
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.Preferences

internal object EmojiManagerRecentEmojis : Function0<List<Emoji>> {

    override fun invoke(): List<Emoji> {
        val serializedRecentEmojis = Preferences.recentEmojiList
        if (serializedRecentEmojis != null) {
            var emojis: List<Emoji>? = null
            try {
                emojis = GsonFactory.gson.fromJson(serializedRecentEmojis, EmojiManagerRecentEmojisTypeToken().type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }

            if (emojis != null) {
                return emojis
            }
        }
        return EmojiManager.getDefaultRecent()
    }
}
