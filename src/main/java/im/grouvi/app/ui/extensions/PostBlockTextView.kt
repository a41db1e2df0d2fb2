/*
 * A post block that draws formatted text through a PostBlockTextDrawer and turns touches into item
 * clicks. Touch phases are forwarded to the drawer. After a release or long press, the view reads
 * clickedItem from the drawer, reports it to the listener and clears it, so each item is reported
 * once. bind must run before the first measure, draw or touch, since drawer is lateinit.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import im.grouvi.app.adapters.PostBlockClickedItem
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockTextDrawer

class PostBlockTextView : PostBlockView {
    private lateinit var drawer: PostBlockTextDrawer
    var listener: Listener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, listener: Listener) : this(context) {
        this.listener = listener
    }

    override fun bind(drawer: PostBlockDrawer) {
        // Any other drawer type throws ClassCastException.
        this.drawer = drawer as PostBlockTextDrawer
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), drawer.measuredHeight)
    }

    override fun onActionDown(x: Float, y: Float) {
        drawer.onActionDown(x, y)
    }

    override fun onActionUp(x: Float, y: Float) {
        drawer.onActionUp(x, y)
        drawer.clickedItem?.let {
            listener?.onItemClicked(it)
            drawer.clickedItem = null
        }
    }

    override fun onActionCancel(x: Float, y: Float) {
        drawer.onActionCancel(x, y)
    }

    override fun performLongClick(): Boolean {
        drawer.onActionLongClick()
        drawer.clickedItem?.let {
            listener?.onItemLongClicked(it, this)
            drawer.clickedItem = null
        }
        invalidateIfNeeded()
        // Calls super so the default long-click handling still runs after the item is reported.
        return super.performLongClick()
    }

    fun reset() {
        drawer.reset()
        invalidateIfNeeded()
    }

    override fun invalidateIfNeeded() {
        if (drawer.needRedraw) {
            invalidate()
            // Clearing the flag stops later checks from invalidating again until the drawer sets
            // it anew.
            drawer.needRedraw = false
        }
    }

    interface Listener {
        fun onItemClicked(item: PostBlockClickedItem)
        fun onItemLongClicked(item: PostBlockClickedItem, view: PostBlockTextView)
    }
}
