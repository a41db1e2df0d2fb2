/*
 * A rounded floating button that shows an icon with an optional counter. The icon comes from the
 * button_icon XML attribute, and the child views come from an inflated layout. setButton sets the
 * activated state and the counter text. It then picks a background from the button's position and
 * from whether night styling applies, and tints the icon and counter to match. Night styling
 * applies only when night mode is on and the button is not activated.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R

class PostFloatingButtonView : FrameLayout {

    private lateinit var icon: Drawable
    /**
     * This and buttonIcon are looked up in onFinishInflate, which runs when this view is itself
     * inflated from XML; they must be set before setButton is called.
     */
    protected lateinit var counterText: TextView
    protected lateinit var buttonIcon: ImageView

    constructor(context: Context) :
            super(context) {
        // This constructor reads no attributes, so icon stays uninitialized and setButton would
        // throw until one of the attribute-reading constructors is used.
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs) {
        initializeViews()
        loadAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        initializeViews()
        loadAttributes(attrs)
    }

    private fun loadAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PostsFloatingButton, 0, 0)

        try {
            icon = a.getDrawable(R.styleable.PostsFloatingButton_button_icon)
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading the drawable
            // throws.
            a.recycle()
        }
    }

    fun initializeViews() {
        inflate(context, R.layout.view_post_floating_button, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        counterText = findViewById(R.id.counter_text)
        buttonIcon = findViewById(R.id.button_icon)
    }

    enum class Position {
        LEFT,
        CENTER,
        RIGHT
    }

    fun setButton(counter: Int = 0, activated: Boolean = false, nightMode: Boolean, position: Position) {
        // The activated state is set first because setButtonColors reads isActivated to decide
        // between day and night colours.
        isActivated = activated

        counterText.text = counter.toString()
        // A zero count hides the counter completely. For example, counter 3 shows "3", and counter
        // 0 leaves only the icon.
        counterText.visibility = if (counter == 0) View.GONE else View.VISIBLE
        setButtonColors(nightMode, position)

        invalidate()
    }

    private fun setButtonColors(nightMode: Boolean = false, position: Position) {
        // For example, nightMode true, not activated, at CENTER gives the night centre background.
        // If the same button is activated, it gets the day centre background.
        setBackgroundResource(getBackgroundResourceId(nightMode && !isActivated, position))

        // The icon and counter share one colour: the dark button-background colour on night
        // styling, otherwise white.
        val iconTintColor = App.c(if (nightMode && !isActivated) R.color.post_bottom_button_dark_bg else R.color.white)

        // Wrapping with DrawableCompat lets the tint apply on every API level the support library
        // covers.
        val wrappedDrawable = DrawableCompat.wrap(icon)
        DrawableCompat.setTint(wrappedDrawable, iconTintColor)
        buttonIcon.setImageDrawable(wrappedDrawable)

        counterText.setTextColor(iconTintColor)
    }

    private fun getBackgroundResourceId(nightMode: Boolean, position: Position) = when (position) {
        Position.LEFT -> if (nightMode) R.drawable.posts_floating_button_night_mode_bg_left else R.drawable.posts_floating_button_day_mode_bg_left
        Position.CENTER -> if (nightMode) R.drawable.posts_floating_button_night_mode_bg_center else R.drawable.posts_floating_button_day_mode_bg_center
        Position.RIGHT -> if (nightMode) R.drawable.posts_floating_button_night_mode_bg_right else R.drawable.posts_floating_button_day_mode_bg_right
    }
}
