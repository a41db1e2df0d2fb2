/*
 * Carries the full List<Emoji> type to Gson, which generic erasure would otherwise lose.
 */
package im.grouvi.app.ui.emoji

import com.google.gson.reflect.TypeToken

internal class EmojiManagerRecentEmojisTypeToken : TypeToken<List<Emoji>>()
