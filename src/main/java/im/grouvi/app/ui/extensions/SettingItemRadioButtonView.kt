/*
 * A radio-button style settings row: it inflates its own layout, reads the checked flag and
 * subtitle from the SettingItemView styleable attributes, then binds the child views in
 * onFinishInflate and draws the initial state. The icon, arrow and subtitle visibility are
 * recomputed from the fields checked, hasArrow and subtitle. Every public setter touches a
 * lateinit child view, so it must run only after onFinishInflate has bound them.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R

class SettingItemRadioButtonView : AbstractSettingItemView {

    private var subtitle: String? = null
    private var checked: Boolean = false

    protected lateinit var settingIcon: ImageView
    private lateinit var itemSubtitle: TextView
    private lateinit var errorText: TextView
    private lateinit var arrow: View

    /**
     * Setting this redraws the icon at once, so it throws UninitializedPropertyAccessException if
     * used before onFinishInflate binds settingIcon.
     */
    var isChecked: Boolean
        get() = checked
        set(checked) {
            this.checked = checked
            changeIcon()
        }

    /**
     * Stays false unless setHasArrow is called, so the arrow starts hidden after inflation.
     */
    private var hasArrow: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun initializeViews() {
        View.inflate(context, R.layout.view_setting_radio_button, this)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)

        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            // Index 0 of the styleable array is read as the initial checked state and index 6 as
            // the subtitle, both defaulting when absent.
            checked = a.getBoolean(0, false)
            subtitle = a.getString(6)
        } finally {
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        settingIcon = findViewById<View>(R.id.setting_icon) as ImageView
        itemSubtitle = findViewById<View>(R.id.radio_item_subtitle) as TextView
        errorText = findViewById<View>(R.id.radio_error_text) as TextView
        arrow = findViewById(R.id.radio_item_arrow)

        // Runs after the lookups because changeIcon and validateArrow write to the views just
        // found.
        changeIcon()

        validateArrow()

        // A null or empty subtitle hides the row's subtitle line entirely.
        if (!TextUtils.isEmpty(subtitle)) {
            itemSubtitle.text = subtitle
            itemSubtitle.visibility = View.VISIBLE
        } else {
            itemSubtitle.visibility = View.GONE
        }
    }

    /**
     * Always resets to the unchecked drawable and grey tint first, then overrides both when
     * checked. In the layout editor preview (isInEditMode) fixed platform colors replace the App.c
     * lookups.
     */
    private fun changeIcon() {
        settingIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp)
        settingIcon.setColorFilter(
            if (isInEditMode) Color.LTGRAY else
                App.c(R.color.steel_grey)
        )

        if (checked) {
            settingIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp)
            settingIcon.setColorFilter(
                if (isInEditMode) Color.BLUE else
                    App.c(R.color.blue)
            )
        }
    }

    private fun validateArrow() {
        arrow.visibility = if (hasArrow) View.VISIBLE else View.GONE
    }

    fun setHasArrow(hasArrow: Boolean) {
        this.hasArrow = hasArrow

        validateArrow()
    }

    /**
     * The subtitle and the arrow both fire the same action.
     */
    fun setOnArrowClickListener(action: () -> Unit) {
        itemSubtitle.setOnClickListener { action.invoke() }
        arrow.setOnClickListener { action.invoke() }
    }

    /**
     * Unlike onFinishInflate, this shows the subtitle line even for null or empty text.
     */
    fun setSubtitle(subtitle: String?) {
        itemSubtitle.text = subtitle
        itemSubtitle.visibility = View.VISIBLE
    }

    /**
     * A null error clears the text to an empty string; the error view's visibility is never
     * changed here.
     */
    fun setError(error: String?) {
        if (error == null) {
            errorText.text = ""
        } else {
            errorText.text = error
        }
    }

}
