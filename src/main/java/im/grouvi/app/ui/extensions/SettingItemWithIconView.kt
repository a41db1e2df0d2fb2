/*
 * A settings row with a tinted icon, an optional arrow, a hint and a counter badge. loadAttributes
 * reads the icon drawable and the arrow flag. onFinishInflate then wraps and tints that icon,
 * finds the child views and applies the arrow visibility, so icon must already be set by then. The
 * hint setter and setCounterBadge use views found in onFinishInflate and work only after it.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R

class SettingItemWithIconView : AbstractSettingItemView {

    private var showArrow = false
    private lateinit var counterBadge: TextView
    private lateinit var arrow: ImageView
    private lateinit var settingAvatar: ImageView
    private lateinit var icon: Drawable
    private lateinit var hintView: TextView
    var hint: String? = null
        set(value) {
            field = value
            hintView.text = value
            hintView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun initializeViews() {
        inflate(context, R.layout.view_setting_with_icon_item, this)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            icon = a.getDrawable(R.styleable.SettingItemView_setting_icon)
            // Index 3 of the styleable; if it is missing, the arrow stays hidden.
            showArrow = a.getBoolean(3, false)
        } finally {
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In the layout editor the tint is fixed to black instead of the app colour resource.
        val tintColor = if (isInEditMode) Color.BLACK else App.c(R.color.icon_tint)
        // Wrapping lets DrawableCompat apply the tint across API levels; the wrapped copy is what
        // gets shown.
        val wrapped = DrawableCompat.wrap(icon)
        DrawableCompat.setTint(wrapped, tintColor)
        settingAvatar = findViewById(R.id.setting_avatar)
        counterBadge = findViewById(R.id.counter_badge)
        hintView = findViewById(R.id.hint)
        settingAvatar.setImageDrawable(wrapped)
        arrow = findViewById(R.id.arrow_icon)
        arrow.visibility = if (showArrow) View.VISIBLE else View.GONE
        // A nonzero color is laid over the tinted icon as a colour filter; 0 leaves the tint
        // alone.
        if (color != 0) {
            settingAvatar.setColorFilter(color)
        }
    }

    /**
     * A null drawable id clears the background; counts of 0 or less hide the badge but still set
     * its text.
     */
    fun setCounterBadge(count: Int, @DrawableRes colorDrawableId: Int? = R.drawable.counter_red_background) {
        val drawable = colorDrawableId?.let { App.d(it) }
        counterBadge.background = drawable
        counterBadge.text = count.toString()
        counterBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        invalidate()
    }
}
