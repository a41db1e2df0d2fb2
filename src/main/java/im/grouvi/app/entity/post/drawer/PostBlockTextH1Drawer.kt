/*
 * Draws heading blocks as bold text at size 24, in a header color chosen by day or night mode; the
 * H2 and H3 drawers change only size and top margin.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Typeface
import android.text.TextPaint

import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockTextH1

open class PostBlockTextH1Drawer(postBlock: PostBlockTextH1) : PostBlockTextDrawer(postBlock) {

    override var textSize: Int = 24

    /**
     * Bold is applied on every read, so an assigned face is stored plain and bolded when read.
     */
    override var typeface: Typeface
        get() = Typeface.create(super.typeface, Typeface.BOLD)
        set(value) {
            super.typeface = value
        }

    override val textPaint: TextPaint
        get() {
            val paint = super.textPaint
            paint.color = if (nightMode) Theme.COLOR_POST_HEADER_NIGHT_MODE else Theme.COLOR_POST_HEADER_DAY_MODE
            return paint
        }
}
