/*
 * Keeps a ColorStateList tint and reapplies its matching color as a color filter whenever the
 * drawable state changes, such as on press.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView

class TintableImageView(context: Context) : ImageView(context) {

    private var tint: ColorStateList? = null

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (tint != null) {
            // A stateless list has one color, already applied by setColorFilter.
            if (tint!!.isStateful) updateTintColor()
        }
    }

    fun setColorFilter(tint: ColorStateList) {
        this.tint = tint
        super.setColorFilter(tint.getColorForState(drawableState, 0))
    }

    private fun updateTintColor() {
        setColorFilter(tint!!.getColorForState(drawableState, 0))
    }

}
