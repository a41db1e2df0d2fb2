/*
 * Base for small elements drawn over a message. bind stores the vertical offset and makes the
 * element visible. While hidden, draw does nothing and checkClicked returns false. checkClicked
 * keeps its result in isClicked, so drawing can show a pressed state until resetClicked is called.
 * The default hooks draw nothing and never report a hit.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas

open class SubView {
    var isVisible: Boolean = false
        protected set
    open var isClicked: Boolean = false
        protected set
    open var height = 0
        protected set
    var width = 0
        protected set
    /**
     * x is never assigned here, so it stays 0 unless a subclass sets it.
     */
    protected var x = 0
    protected var y = 0

    protected open fun bind(y: Int) {
        this.y = y
        isVisible = true
    }

    open fun resetClicked() {
        isClicked = false
    }

    fun hide() {
        isVisible = false
    }

    fun draw(canvas: Canvas) {
        if (isVisible) drawInternal(canvas)
    }

    fun checkClicked(x: Float, y: Float, contentWidth: Int): Boolean {
        // This also clears isClicked while the element is hidden.
        isClicked = isVisible && checkClickedInternal(x, y, contentWidth)
        return isClicked
    }

    open fun checkClicked(x: Float, y: Float): Boolean {
        isClicked = isVisible && checkClickedInternal(x, y)
        return isClicked
    }

    protected open fun checkClickedInternal(x: Float, y: Float): Boolean {
        return false
    }

    protected open fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        return false
    }

    protected open fun drawInternal(canvas: Canvas) {}
}
