/*
 * Shows six skin-tone variants of one emoji and reports the one the user taps. After inflation it
 * looks up six image views and wires each to its skin position, and bind fills them with that
 * emoji's variant images. A tap sends the skinned emoji to the listener, records the chosen tone
 * with EmojiManager under the base emoji's unicode string, then asks the listener to dismiss the
 * popup. bind must run after onFinishInflate, because both use the views found there, and before
 * any tap, because skinSelected dereferences the bound emoji.
 */
package im.grouvi.app.ui.extensions

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import im.grouvi.app.R
import im.grouvi.app.ui.emoji.Emoji
import im.grouvi.app.ui.emoji.EmojiManager

class EmojiSkinSelectorPopupView : LinearLayout {
    private var skin1: ImageView? = null
    private var skin2: ImageView? = null
    private var skin3: ImageView? = null
    private var skin4: ImageView? = null
    private var skin5: ImageView? = null
    private var skin6: ImageView? = null

    private var emoji: Emoji? = null

    var listener: Listener? = null

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The inflated layout must contain skin_1 to skin_6, or the !! calls below throw.
        skin1 = findViewById(R.id.skin_1)
        skin2 = findViewById(R.id.skin_2)
        skin3 = findViewById(R.id.skin_3)
        skin4 = findViewById(R.id.skin_4)
        skin5 = findViewById(R.id.skin_5)
        skin6 = findViewById(R.id.skin_6)

        // Each view passes its own fixed position from 1 to 6, so the tone is stored before the
        // popup is asked to close.
        skin1!!.setOnClickListener {
            skinSelected(1)
            listener?.dismissPopup()
        }

        skin2!!.setOnClickListener {
            skinSelected(2)
            listener?.dismissPopup()
        }

        skin3!!.setOnClickListener {
            skinSelected(3)
            listener?.dismissPopup()
        }

        skin4!!.setOnClickListener {
            skinSelected(4)
            listener?.dismissPopup()
        }

        skin5!!.setOnClickListener {
            skinSelected(5)
            listener?.dismissPopup()
        }

        skin6!!.setOnClickListener {
            skinSelected(6)
            listener?.dismissPopup()
        }
    }

    /**
     * skinPos is the same 1-based index that bind passes to getSkinnedEmoji, so the delivered
     * emoji matches the image tapped. For example, tapping the third view sends getSkinnedEmoji(3)
     * and stores 3 as the tone.
     */
    private fun skinSelected(skinPos: Int) {
        listener?.onSelect(emoji!!.getSkinnedEmoji(skinPos))

        EmojiManager.addEmojiSkinTone(emoji!!.unicodeString, skinPos)
    }

    fun bind(emoji: Emoji) {
        this.emoji = emoji

        // A variant whose resourceId is null throws here rather than leaving its view blank.
        skin1!!.setImageResource(emoji.getSkinnedEmoji(1).resourceId!!)
        skin2!!.setImageResource(emoji.getSkinnedEmoji(2).resourceId!!)
        skin3!!.setImageResource(emoji.getSkinnedEmoji(3).resourceId!!)
        skin4!!.setImageResource(emoji.getSkinnedEmoji(4).resourceId!!)
        skin5!!.setImageResource(emoji.getSkinnedEmoji(5).resourceId!!)
        skin6!!.setImageResource(emoji.getSkinnedEmoji(6).resourceId!!)

        // A spec of 0 means UNSPECIFIED with size 0, so the row measures to its natural size and
        // its measured width and height match the new images straight after binding.
        measure(0, 0)
    }

    interface Listener {
        fun onSelect(emoji: Emoji)

        fun dismissPopup()
    }
}
