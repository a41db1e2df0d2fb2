/*
 * Draws the view model's footer text below the last chat row. getItemOffsets reserves a gap under
 * the final adapter item equal to the footer's height, and onDraw paints the footer into that gap
 * when the final item is on screen. Both do nothing while footerText is null. The footer view is
 * inflated and sized once, then reused by both methods.
 */
package im.grouvi.app.adapters

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.LinkifyTextView
import im.grouvi.app.viewmodels.GroupChatViewModel

class FooterDecoration(
        private val viewModel: GroupChatViewModel
) : RecyclerView.ItemDecoration() {
    /**
     * This cache is filled on the first getView call. From then on, both the text and the size
     * stay as they were at that moment.
     */
    private var view: View? = null

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        super.onDraw(c, parent, state)

        if (viewModel.footerText == null) {
            return
        }

        // The last attached child is checked against the adapter's final position. The footer is
        // drawn only when the list end is actually visible.
        val lastVisibleChild = parent.getChildAt(parent.childCount - 1)
        if (lastVisibleChild != null) {
            val lastVisibleChildPosition = parent.getChildAdapterPosition(lastVisibleChild)
            if (lastVisibleChildPosition == parent.adapter!!.itemCount - 1) {
                // save and restore undo the translate, so the canvas offset does not leak into
                // other drawing.
                c.save()
                // The decorated bottom already includes the reserved offset, so subtracting the
                // footer height puts it in the gap. For example, a bottom of 1200 and a height of
                // 80 draw the footer from 1120.
                val top = parent.layoutManager!!.getDecoratedBottom(lastVisibleChild)
                c.translate(0f, (top - getView(parent).height).toFloat())
                getView(parent).draw(c)
                c.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)

        if (viewModel.footerText == null) {
            return
        }

        val chatPosition = parent.getChildAdapterPosition(view)
        if (chatPosition == parent.adapter!!.itemCount - 1) {
            outRect.bottom = getView(parent).height
        }
    }

    /**
     * The footer is measured against the parent's width less its horizontal padding, with
     * unbounded height. It is then laid out at the origin, so height is valid before the first
     * draw or offset query.
     */
    private fun getView(parent: ViewGroup): View {
        if (this.view == null) {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.item_decoration_footer, parent, false)
            (view.findViewById<View>(R.id.text_view) as LinkifyTextView).text = viewModel.footerText

            if (view.layoutParams == null) {
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
            val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
            val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

            view.measure(childWidthSpec, childHeightSpec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)

            this.view = view
        }
        return this.view!!
    }

}
