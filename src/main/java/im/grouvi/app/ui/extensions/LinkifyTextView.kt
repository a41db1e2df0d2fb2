/*
 * A TextView that auto-links web URLs and hands a tapped link's text to an optional Listener
 * instead of letting the link open itself. Every constructor runs init, which sets the link mask
 * and the movement method, and sets the link color when not in the layout editor. onTouchEvent
 * maps a touch to a character offset and looks for a ClickableSpan there. It highlights the span
 * on press and reports it on release; touches elsewhere get the normal TextView handling. The
 * listener is dropped when the view leaves the window, so it must be set again after the view is
 * reattached.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R

class LinkifyTextView : TextView {
    private var listener: Listener? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        autoLinkMask = Linkify.WEB_URLS
        movementMethod = LinkMovementMethod.getInstance()

        //if not in edit mode, override all attached spans color
        if (!isInEditMode) {
            // Uses the application context from App rather than the view's own context.
            setLinkTextColor(ContextCompat.getColorStateList(App.context, R.color.link_selector))
        }
    }

    override fun onDetachedFromWindow() {
        listener = null
        super.onDetachedFromWindow()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val text = text
        if (text is Spannable) {
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    // Converts the touch point from view to layout coordinates by removing padding
                    // and adding scroll; e.g. a tap at x=50 with 16px left padding and no scroll
                    // maps to x=34.
                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    x -= totalPaddingLeft
                    y -= totalPaddingTop
                    x += scrollX
                    y += scrollY
                    val layout = layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    // Only spans whose range covers off are returned, and only the first one found
                    // is used below.
                    val link = text.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
                    if (link.isNotEmpty()) {
                        if (event.action == MotionEvent.ACTION_UP) {
                            val textSpan = text.subSequence(text.getSpanStart(link[0]), text.getSpanEnd(link[0]))
                            val listener = listener
                            if (listener != null) {
                                listener.onLinkClicked(textSpan.toString())
                            }
                            // Returning here skips super.onTouchEvent for the release, so
                            // LinkMovementMethod never runs the span's own onClick; only the
                            // listener receives the link text.
                            return false
                        } else if (event.action == MotionEvent.ACTION_DOWN) {
                            super.onTouchEvent(event)
                            // Selecting the span's range highlights the pressed link until it is
                            // released.
                            Selection.setSelection(text, text.getSpanStart(link[0]), text.getSpanEnd(link[0]))
                        }
                    } else {
                        super.onTouchEvent(event)
                    }
                }

                else -> super.onTouchEvent(event)
            }
        }
        // Every other path reports the event as consumed, including when the text is not
        // Spannable.
        return true
    }

    interface Listener {
        fun onLinkClicked(link: String)
    }
}
