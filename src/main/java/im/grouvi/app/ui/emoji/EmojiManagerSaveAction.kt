/*
 * Persists recent emojis, then selected skin tones, only when called with true; false does
 * nothing.
 */
package im.grouvi.app.ui.emoji

import rx.functions.Action1

internal object EmojiManagerSaveAction : Action1<Boolean> {

    override fun call(inBackground: Boolean) {
        if (inBackground) {
            EmojiManager.saveRecentEmojisToPrefs()
            EmojiManager.saveSelectedSkinTonesToPrefs()
        }
    }
}
