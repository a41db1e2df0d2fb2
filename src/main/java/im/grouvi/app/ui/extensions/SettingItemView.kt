/*
 * A general settings row with an optional subtitle, switch and counter badge. It inflates its own
 * layout, reads the subtitle and the switch flag from the SettingItemView styleable attributes,
 * and binds and configures the child views in onFinishInflate. The public methods then change
 * those bound views directly, so they depend on inflation having finished.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import android.support.v7.widget.SwitchCompat

import im.grouvi.app.R

class SettingItemView : AbstractSettingItemView {

    protected lateinit var itemSubtitle: TextView
    protected lateinit var counterBadge: TextView

    protected var showSwitch: Boolean = false
    private var subtitle: String? = null

    lateinit var itemSwitch: SwitchCompat

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun initializeViews() {
        FrameLayout.inflate(context, R.layout.view_setting_item, this)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)

        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            subtitle = a.getString(6)
            // Index 6 of the same styleable is the subtitle and index 5 decides whether the switch
            // is shown; the switch defaults to hidden.
            showSwitch = a.getBoolean(5, false)
        } finally {
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        itemSubtitle = findViewById(R.id.item_subtitle)
        itemSwitch = findViewById(R.id.item_switch)
        counterBadge = findViewById(R.id.counter_badge)

        // Visibility is fixed here from the attribute only; no method below changes it later.
        itemSwitch.visibility = if (showSwitch) View.VISIBLE else View.GONE

        if (!TextUtils.isEmpty(subtitle)) {
            itemSubtitle.text = subtitle
            itemSubtitle.visibility = View.VISIBLE
        } else {
            itemSubtitle.visibility = View.GONE
        }
    }

    fun setSubtitle(subtitle: String) {
        itemSubtitle.text = subtitle
        itemSubtitle.visibility = View.VISIBLE
    }

    /**
     * Returns the text currently in the subtitle view, even when that view is hidden.
     */
    fun getSubtitle(): String = itemSubtitle.text.toString()

    fun centerTitle() {
        // itemTitle comes from the base class.
        itemTitle.gravity = Gravity.CENTER
    }

    fun toggleSwitch() {
        itemSwitch.toggle()
        invalidate()
    }

    fun setSwitchChecked(state: Boolean) {
        itemSwitch.isChecked = state
        invalidate()
    }

    fun setCounterBadge(count: Int) {
        counterBadge.text = count.toString()
        // Any count of zero or below hides the badge, although its text is still updated; for
        // example, 3 shows "3" and 0 hides it.
        counterBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        invalidate()
    }

    /**
     * Passes the enabled state on to the switch so it cannot be toggled while the row is disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        itemSwitch.isEnabled = enabled
    }
}
