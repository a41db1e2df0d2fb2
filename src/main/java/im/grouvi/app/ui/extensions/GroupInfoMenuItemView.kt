/*
 * Builds a horizontal row in code from a title and a count view, and setMenu fills both each time
 * the row is bound. The count's look is switched between two styles in place, so the same view can
 * move between them.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.LayoutHelper.dp

/**
 * One row of the group info menu: a title and, when positive, a count at the end. A highlighted
 * count is drawn as a red badge, a plain one as grey text.
 */
class GroupInfoMenuItemView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context)
    private val countView = TextView(context)

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Rows stay at least 48dp tall, however short the title.
        minimumHeight = dp(48f)
        setPadding(dp(16f), 0, dp(16f), 0)

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.setTextColor(App.c(R.color.black))
        // Zero width with weight 1 lets the title take all the space the count leaves, which
        // pushes the count to the end.
        addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        countView.gravity = Gravity.CENTER
        addView(countView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setMenu(titleRes: Int, count: Int, highlightCount: Boolean, backgroundRes: Int) {
        titleView.setText(titleRes)
        setBackgroundResource(backgroundRes)

        // The text is set even when the view is hidden, so it is current if the count later
        // becomes positive.
        countView.text = count.toString()
        // Zero and negative counts both hide the count.
        countView.visibility = if (count > 0) View.VISIBLE else View.GONE
        // Each branch sets all four of text colour, background, minimum width and padding, so
        // switching between the styles leaves nothing behind.
        if (highlightCount) {
            countView.setTextColor(Color.WHITE)
            // A new drawable is made on every highlighted bind.
            countView.background = GradientDrawable().apply {
                // With the 24dp minimum width, the 12dp radius rounds the ends of a short count
                // into a pill.
                cornerRadius = dp(12f).toFloat()
                setColor(App.c(R.color.red))
            }
            countView.minWidth = dp(24f)
            countView.setPadding(dp(6f), dp(2f), dp(6f), dp(2f))
        } else {
            countView.setTextColor(App.c(R.color.grey))
            countView.background = null
            countView.minWidth = 0
            countView.setPadding(0, 0, 0, 0)
        }
    }
}
