/*
 * A settings row with a title, an optional subtitle, an error line, a counter badge and either an
 * arrow or a checkbox. It inflates its own layout, and loadAttributes stores the subtitle that
 * onFinishInflate later shows or hides. The error text and counter badge views are looked up only
 * in onFinishInflate. Calling showError or setCounterBadge before that point therefore throws on
 * the uninitialized lateinit fields.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.annotation.DrawableRes
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R

class SettingItemWithArrowView : AbstractSettingItemView {

    private lateinit var errorText: TextView
    private lateinit var counterBadge: TextView
    private lateinit var itemSubtitle: TextView
    private lateinit var arrowImage: ImageView
    private lateinit var checkbox: CheckBox
    private var subtitle: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun initializeViews() {
        inflate(context, R.layout.view_setting_item_with_arrow, this)
        itemTitle = findViewById(R.id.item_title)
        bottomDividerLine = findViewById(R.id.bottom_divider_line)
        itemSubtitle = findViewById(R.id.arrow_item_subtitle)
        checkbox = findViewById(R.id.checkbox_view)
        arrowImage = findViewById(R.id.arrow_image_view)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            // Index 6 of the SettingItemView styleable; when it is absent, subtitle stays null and
            // the subtitle view ends up hidden.
            subtitle = a.getString(6)
        } finally {
            // Recycling in finally releases the TypedArray even if reading throws.
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        errorText = findViewById(R.id.arrow_error_text)
        // isEmpty treats null and "" alike, so both hide the subtitle with GONE, which also frees
        // its layout space.
        if (!TextUtils.isEmpty(subtitle)) {
            itemSubtitle.text = subtitle
            itemSubtitle.visibility = View.VISIBLE
        } else {
            itemSubtitle.visibility = View.GONE
        }
        counterBadge = findViewById(R.id.counter_badge)
    }

    fun showError(error: String?) {
        // Only null hides the line; an empty string still leaves an empty visible row.
        if (error != null) {
            errorText.visibility = View.VISIBLE
            errorText.text = error
        } else {
            errorText.visibility = View.GONE
        }
    }

    fun setSubtitle(subtitle: String?) {
        // Unlike onFinishInflate, this always makes the subtitle visible, even for null or empty
        // text.
        itemSubtitle.text = subtitle
        itemSubtitle.visibility = View.VISIBLE
    }

    fun showCheckbox() {
        checkbox.visibility = View.VISIBLE
        arrowImage.visibility = View.GONE
    }

    fun toggleCheckBox(): Boolean {
        // Flips the current state and returns the new one, e.g. unchecked becomes checked and true
        // is returned.
        checkbox.isChecked = !checkbox.isChecked
        return checkbox.isChecked
    }

    /**
     * Passing null for the drawable clears the badge background. A count of 0 or less still writes
     * its text, for example "0", but hides the badge.
     */
    fun setCounterBadge(count: Int, @DrawableRes colorDrawableId: Int? = R.drawable.counter_red_background) {
        val drawable = colorDrawableId?.let { App.d(it) }
        counterBadge.background = drawable
        counterBadge.text = count.toString()
        counterBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        invalidate()
    }
}
