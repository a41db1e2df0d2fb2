/*
 * Extends the avatar view with a letter badge shown instead of the image. load hides the letters
 * and loads the image only when a path is present, text-only mode is off, and either thumbnail
 * downloads are allowed or the path is already in the Fresco cache. Otherwise showLetters draws
 * initials over a tinted background shape, which subclasses can change through shapeResource.
 * onMeasure keeps the letter size tied to the measured height.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.MediaHelper

abstract class AbstractAvatarWithLettersView : AbstractAvatarView {
    lateinit var lettersTextView: TextView

    private var name = ""
    private var color = ColorHelper.unregisteredUserColor

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        lettersTextView = findViewById(R.id.letters_text_view) as TextView
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A view 52 px tall gets 20 px letters; this runs after super so measuredHeight is
        // current.
        lettersTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight / 2.6f)
    }

    protected fun load(avatarPath: String?, name: String, color: Int) {
        this.name = name
        this.color = color

        // avatarPath ?: "" only satisfies the non-null parameter, because an empty or null path
        // has already failed the first check.
        if (!TextUtils.isEmpty(avatarPath) && !Preferences.isTextOnlyModeEnabled && (Helper.isThumbnailDownloadAllowed() || MediaHelper.existsInFrescoCache(avatarPath ?: ""))) {
            lettersTextView.visibility = View.GONE
            loadImage(avatarPath)
        } else {
            showLetters(name, color)
        }
    }

    protected fun showLetters(name: String, color: Int) {
        lettersTextView.visibility = View.VISIBLE
        lettersTextView.text = generateSymbolTitle(name)

        var drawable: Drawable? = App.Companion.d(shapeResource)
        if (drawable != null) {
            // Wrapping lets DrawableCompat.setTint work on older platform versions; the tint then
            // colours the shape behind the letters.
            drawable = DrawableCompat.wrap(drawable)
        }

        if (drawable != null) {
            DrawableCompat.setTint(drawable, color)
        }

        lettersTextView.background = drawable
    }

    private fun generateSymbolTitle(name: String?): String {
        var symbolTitle = ""

        // An empty name shows no letters, but showLetters still sets the tinted background.
        if (name == null || name.length <= 0) {
            return symbolTitle
        }

        // The name is split on single spaces, with empty pieces dropped. "Ann Lee Brown"
        // gives "AB", and a single word gives its first character.
        val words = name.split(" ".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
        if (words.size >= 2) {
            symbolTitle = words[0].substring(0, 1).toUpperCase() + words[words.size - 1].substring(0, 1).toUpperCase()
        } else {
            // Reached for a single word, and uses the first character of the whole name.
            symbolTitle = name.substring(0, 1).toUpperCase()
        }

        return symbolTitle
    }

    open val shapeResource: Int
        get() = R.drawable.group_background_rounded_rectangle
}
