/*
 * Base view for post blocks that turns raw touch events into down, up and cancel hooks for
 * subclasses and calls invalidateIfNeeded after each one. The view is made long-clickable, so
 * View's own touch handling, reached through super.onTouchEvent, can call performLongClick. That
 * sets a flag which swallows the next ACTION_UP, so a long press is not also handled as a tap.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.view.MotionEvent
import android.view.View

import im.grouvi.app.entity.post.drawer.PostBlockDrawer

abstract class PostBlockView(context: Context) : View(context) {

    init {
        isLongClickable = true
    }

    private var ignoreNextTouchActionUp: Boolean = false

    abstract fun bind(drawer: PostBlockDrawer)

    open fun unbind() {}

    protected open fun onActionDown(x: Float, y: Float) {}

    protected open fun onActionUp(x: Float, y: Float) {}

    protected open fun onActionCancel(x: Float, y: Float) {}

    protected open fun invalidateIfNeeded() {}

    override fun performLongClick(): Boolean {
        // Super is not called, so no OnLongClickListener set on this view runs; the long press
        // only arms the flag that suppresses the tap.
        ignoreNextTouchActionUp = true
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onActionDown(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                if (!ignoreNextTouchActionUp) {
                    onActionUp(event.x, event.y)
                } else {
                    // The first up after a long press is consumed here instead of reaching
                    // onActionUp, and the flag is cleared for the next gesture.
                    ignoreNextTouchActionUp = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture also clears the flag, so a long press that ends in a cancel
                // cannot swallow the up of a later tap.
                ignoreNextTouchActionUp = false
                onActionCancel(event.x, event.y)
            }
        }

        invalidateIfNeeded()
        return super.onTouchEvent(event)
    }
}
