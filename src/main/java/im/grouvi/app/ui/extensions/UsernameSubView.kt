/*
 * Draws a message's cached username layout offset by the username margins and reports taps inside
 * its area. A null cache gives zero width and a height equal to only the top margin.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class UsernameSubView : SubView() {
    private var usernameLayout: StaticLayout? = null

    fun bind(cache: ContentMessageCache?, y: Int) {
        super.bind(y)
        usernameLayout = cache?.getUsernameLayout()
        width = cache?.getUsernameWidthWithPadding() ?: 0
        height = Theme.MARGIN_USERNAME_TOP + (usernameLayout?.height ?: 0)
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(Theme.MARGIN_USERNAME_SIDE.toFloat(), (this.y + Theme.MARGIN_USERNAME_TOP).toFloat())
        usernameLayout?.draw(canvas)
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // Edges are excluded, and the right bound is compared directly with width rather than with
        // this.x + width.
        return x > this.x && x < width && y > this.y && y < this.y + height
    }
}
