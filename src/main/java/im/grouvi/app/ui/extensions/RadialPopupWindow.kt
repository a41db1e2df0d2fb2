/*
 * Shows a full-width popup of the given height that hosts a RadialActionView, and sends touches
 * from a host view or a RecyclerView to one shared RadialTouchListener. Call init first: it
 * inflates the view, wires it to the listener and keeps it hidden. Then call bind to fill the
 * items and showForView to display them. dismiss hides the view and cancels the host's gesture. It
 * also detaches the listener and notifies the RadialMenuListener, so init must run again before
 * the popup is reused.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import im.grouvi.app.R
import im.grouvi.app.entity.ActionMenuItem

class RadialPopupWindow(
    popupHeight: Int,
    private val listener: RadialMenuListener
) : PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, popupHeight), RadialTouchListener.RadialPopupDelegate {
    /**
     * One listener serves both the host view and the RecyclerView, and this popup is its delegate.
     */
    private val radialMenuTouchListener: RadialTouchListener = RadialTouchListener(this)
    private var radialActionView: RadialActionView? = null
    private var hostView: View? = null
    /**
     * Set by the touch listener through setLastPressed, and handed to the view only when init
     * runs.
     */
    private var lastPressedX: Float = 0.toFloat()
    private var lastPressedY: Float = 0.toFloat()

    fun getHostTouchListener(): View.OnTouchListener {
        return radialMenuTouchListener
    }

    /**
     * Whether the RecyclerView intercepts is decided by the shared listener, but onTouchEvent is
     * empty, so events after an interception are not forwarded here.
     */
    fun getItemsTouchListener(): RecyclerView.OnItemTouchListener {
        return object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
                return radialMenuTouchListener.onTouch(rv, e)
            }

            override fun onTouchEvent(rv: RecyclerView?, e: MotionEvent?) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }
    }

    /**
     * This does nothing before init creates the view or after dismiss clears it.
     */
    fun bind(items: List<ActionMenuItem>) {
        if (radialActionView != null)
            radialActionView!!.bind(items)
    }

    fun showForView(hostView: View) {
        if (radialActionView != null)
            radialActionView!!.visibility = View.VISIBLE
        this.hostView = hostView
        // NO_GRAVITY with a zero offset puts the popup at the top-left of the host's window.
        showAtLocation(hostView, Gravity.NO_GRAVITY, 0, 0)
        listener.onRadialMenuShow()
    }

    fun init(context: Context) {
        radialMenuTouchListener.setDelegate(this)
        // The layout root must be a RadialActionView, or the cast throws.
        radialActionView = LayoutInflater.from(context).inflate(R.layout.view_popup, null) as RadialActionView
        radialActionView!!.visibility = View.GONE
        // The view can close the popup through this callback, which runs the full dismiss below.
        radialActionView!!.setWindowDelegate {
            this@RadialPopupWindow.dismiss()
        }
        radialActionView!!.setLastPressedPoint(lastPressedX, lastPressedY)
        setContentView(radialActionView)
        radialMenuTouchListener.setRadialActionView(radialActionView)
        this.isOutsideTouchable = false
        this.setBackgroundDrawable(
            BitmapDrawable(context.resources, "")
        )
    }

    override fun dismiss() {
        super.dismiss()
        if (radialActionView != null) {
            radialActionView!!.visibility = View.GONE
            radialActionView = null
        }

        // A synthetic cancel is sent so the host view drops any pressed or tracking state left
        // from the gesture that opened the menu.
        val motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        hostView?.onTouchEvent(motionEvent)
        motionEvent.recycle()
        hostView = null

        radialMenuTouchListener.setDelegate(null)
        radialMenuTouchListener.setRadialActionView(null)
        listener.onRadialMenuDismiss()
    }

    override fun setLastPressed(lastPressedX: Float, lastPressedY: Float) {
        this.lastPressedX = lastPressedX
        this.lastPressedY = lastPressedY
    }
}
