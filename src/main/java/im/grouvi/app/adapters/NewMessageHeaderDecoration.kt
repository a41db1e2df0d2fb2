/*
 * Draws a shared "new messages" header above the item at the view model's
 * newMessageHeaderPosition. getItemOffsets opens a gap at the top of that item equal to the
 * header's height. onDraw moves the canvas to the item's decorated top, which includes that gap,
 * and draws the header there. Both paths share one header view, which is inflated and measured
 * lazily from the parent's size.
 */
package im.grouvi.app.adapters

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.viewmodels.AbstractChatViewModel

class NewMessageHeaderDecoration(private val viewModel: AbstractChatViewModel) : RecyclerView.ItemDecoration() {
    private var headerView: View? = null

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        super.onDraw(c, parent, state)
        viewModel.newMessageHeaderPosition?.let { firstUnreadAdapterPosition ->
            val firstUnreadViewHolder = parent.findViewHolderForAdapterPosition(firstUnreadAdapterPosition)
            // The header is drawn only while the first unread item is attached to the
            // RecyclerView; nothing is drawn once it scrolls out of view.
            if (firstUnreadViewHolder != null) {
                // Saving and restoring keeps the translation from affecting anything drawn after
                // this decoration.
                c.save()
                c.translate(0f, parent.layoutManager.getDecoratedTop(firstUnreadViewHolder.itemView).toFloat())
                val view = getHeaderView(parent)
                view.draw(c)
                c.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)
        viewModel.newMessageHeaderPosition?.let { firstUnreadAdapterPosition ->
            val adapterPosition = parent.getChildAdapterPosition(view)
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition == firstUnreadAdapterPosition) {
                outRect.top = getHeaderView(parent).height
            }
        }
    }

    /**
     * The header is built once: its width follows the parent minus horizontal padding, its height
     * is unconstrained, and its title uses the count at first build, with the cached view reused
     * after that.
     */
    private fun getHeaderView(parent: ViewGroup): View {
        if (headerView == null) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_decoration_new_messages_header, parent, false)
            if (view.layoutParams == null) {
                // getChildMeasureSpec below reads width and height from these params, so they must
                // exist.
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
            val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
            val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)
            view.measure(childWidth, childHeight)
            // The view is laid out at the origin because onDraw places it by translating the
            // canvas rather than by moving the view.
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            (view.findViewById(R.id.title) as TextView).text = App.sp(R.plurals.chat_n_new_messages, viewModel.newMessageHeaderCount)
            headerView = view
        }
        return headerView!!
    }
}
