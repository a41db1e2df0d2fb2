/*
 * An edit text for chat input that turns emoji characters into emoji spans, both after a paste
 * from the context menu and when input() inserts a picked emoji at the caret.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.support.v7.widget.AppCompatEditText
import im.grouvi.app.ui.emoji.Emoji
import im.grouvi.app.ui.emoji.EmojiManager

class ChatEditText : AppCompatEditText {

    /**
     * Set by the paste menu item and cleared by the next text change, so only pasted text triggers
     * a full rescan.
     */
    private var copyPaste: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The whole text is rescanned once after a paste, then the flag is dropped so normal typing
     * skips the rescan.
     */
    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        if (copyPaste) {
            EmojiManager.replaceEmoji(getText() as Spannable, paint)
            copyPaste = false
        }
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {
            copyPaste = true
        }
        return super.onTextContextMenuItem(id)
    }

    fun input(emoji: Emoji?) {
        emoji?.let {
            var i = selectionEnd

            // selectionEnd can be negative when there is no cursor; the emoji then goes at the
            // start.
            if (i < 0) {
                i = 0
            }
            val str = SpannableString(emoji.unicodeStringWithColor)
            EmojiManager.replaceEmoji(str, paint)
            text.insert(i, str)
            // Puts the caret just after the insert: inserting a 2-char string at 5 gives 7.
            val len = i + emoji.unicodeStringWithColor.length
            setSelection(len, len)
        }
    }
}
