/*
 * Base for settings rows with a title and an optional divider under it. The XML constructors read
 * the title, colour and divider flag into fields, and subclasses inflate their layout in
 * initializeViews. onFinishInflate then finds item_title and bottom_divider_line and applies the
 * stored values, after which the setters change the views directly.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R

/**
 * Base class for a settings item with a title and an optional bottom divider line
 */
abstract class AbstractSettingItemView : FrameLayout {
    protected lateinit var itemTitle: TextView
    protected lateinit var bottomDividerLine: View

    protected var color: Int = 0

    private var title: String? = null
    private var showBottomLine: Boolean = false

    /**
     * No attributes are read here, so the row starts with a null title, the default text colour
     * and a hidden divider.
     */
    constructor(context: Context) : super(context) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
        loadAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeViews()
        loadAttributes(attrs)
    }

    /**
     * Initializes the views to be used in the control
     */
    protected abstract fun initializeViews()

    /**
     * Loads the attributes based on custom settings
     *
     * @param attrs the custom attributes specified to set up the control
     */
    protected open fun loadAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)

        try {
            // Values are read by position in the styleable array, so these indices must follow the
            // SettingItemView attribute order.
            title = typedArray.getString(7)
            color = typedArray.getInt(1, 0)
            showBottomLine = typedArray.getBoolean(4, false)
        } finally {
            // Recycling in finally releases the array even if a read throws.
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        itemTitle = findViewById(R.id.item_title) as TextView
        bottomDividerLine = findViewById(R.id.bottom_divider_line)

        itemTitle.text = title
        // Zero means no colour attribute was given, which leaves the layout's own text colour.
        if (color != 0) {
            itemTitle.setTextColor(color)
        }

        bottomDividerLine.visibility = if (showBottomLine) VISIBLE else GONE
    }

    fun setTitle(title: String) {
        itemTitle.text = title
    }

    fun setTitleColor(color: Int) {
        // Unlike the attribute colour, this argument passes through App.Companion.c before it is
        // applied.
        itemTitle.setTextColor(App.Companion.c(color))
    }

    fun setShowBottomLine(showBottomLine: Boolean) {
        this.showBottomLine = showBottomLine
        // Needs onFinishInflate to have run, since bottomDividerLine is lateinit.
        bottomDividerLine.visibility = if (showBottomLine) VISIBLE else GONE
    }
}
