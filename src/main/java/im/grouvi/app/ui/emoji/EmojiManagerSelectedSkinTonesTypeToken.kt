/*
 * Gives Gson the full Map<String, Int> type despite generic erasure.
 */
package im.grouvi.app.ui.emoji

import com.google.gson.reflect.TypeToken

internal class EmojiManagerSelectedSkinTonesTypeToken : TypeToken<Map<String, Int>>()
