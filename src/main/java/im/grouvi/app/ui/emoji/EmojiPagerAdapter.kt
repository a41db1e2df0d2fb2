/*
 * Supplies one page per emoji list, each page an eight-column RecyclerView grid driven by its own
 * EmojiAdapter. Pages are built once per position and kept in a map, so callers can later reach a
 * page's adapter or layout manager by position to refresh it or lock scrolling.
 */
package im.grouvi.app.ui.emoji

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.grouvi.app.ui.extensions.ControllableGridLayoutManager

class EmojiPagerAdapter(private val dataSets: List<List<Emoji>>, private val listener: EmojiAdapter.Listener) : PagerAdapter() {

    private val views: HashMap<Int, View?>

    init {
        views = hashMapOf()
    }

    override fun getCount() = dataSets.size

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(pager: ViewGroup, position: Int): Any {
        // destroyItem only detaches the view; the map keeps it, so returning to a page reuses the
        // same RecyclerView and its scroll state.
        var view = views[position]
        if (view == null) {
            view = getView(pager.context, dataSets[position])
            views.put(position, view)
        }
        pager.addView(view)
        return view ?: super.instantiateItem(pager, position)
    }

    override fun destroyItem(pager: ViewGroup, position: Int, view: Any) {
        pager.removeView(view as View)
    }

    private fun getView(context: Context, emojis: List<Emoji>?): View {
        val layoutManager = ControllableGridLayoutManager(context, 8)
        val adapter = EmojiAdapter(emojis, listener)
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        return recyclerView
    }

    fun invalidateEmojisPage(screenPosition: Int) {
        val recyclerView = views[screenPosition] as RecyclerView?
        if (recyclerView != null) {
            (recyclerView.adapter as EmojiAdapter).updateEmojis()
        }
    }

    /**
     * The page at pagerPosition must already have been instantiated; otherwise views holds no
     * entry and the !! throws.
     */
    fun updateSkinnedEmoji(pagerPosition: Int, emoji: Emoji) {
        val recyclerView = views[pagerPosition] as RecyclerView?
        (recyclerView!!.adapter as EmojiAdapter).updateSkinnedEmoji(emoji)
    }

    /**
     * Same precondition as updateSkinnedEmoji.
     */
    fun setEmojiPickerScrollable(pagerPosition: Int, scrollable: Boolean) {
        val recyclerView = views[pagerPosition] as RecyclerView?
        (recyclerView!!.layoutManager as ControllableGridLayoutManager).setScrollEnabled(scrollable)
    }
}
