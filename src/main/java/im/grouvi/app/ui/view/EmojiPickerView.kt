/*
 * Shows a tabbed emoji picker with one pager page and one icon tab per EmojiManager category, and
 * reports chosen emoji through onInsertEmojiCallback. The pager adapter calls insertEmoji for a
 * plain pick and openSkinSelector for a skin choice. openSkinSelector builds a fresh popup above
 * the tapped emoji and locks paging while it is open. A skin chosen in that popup arrives in
 * onSelect, which inserts the emoji, updates it on the current page and unlocks paging.
 * pagerCurrentPosition, kept by the page listener, tells the adapter which page to act on.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.emoji.Emoji
import im.grouvi.app.ui.emoji.EmojiAdapter
import im.grouvi.app.ui.emoji.EmojiManager
import im.grouvi.app.ui.emoji.EmojiPagerAdapter
import im.grouvi.app.ui.extensions.EmojiSkinSelectorPopupView
import im.grouvi.app.ui.extensions.TintableImageView

class EmojiPickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), EmojiAdapter.Listener, EmojiSkinSelectorPopupView.Listener {
    private val viewPager: ViewPager
    private val pagerAdapter: EmojiPagerAdapter
    /**
     * Set in onPageSelected. setScrollable and updateSkinnedEmoji use it to address the page the
     * user sees.
     */
    private var pagerCurrentPosition = 0

    private var popupWindow: PopupWindow? = null
    private var emojiSkinPopupView: EmojiSkinSelectorPopupView? = null

    val EMOJI_PEOPLE_PAGE = 1
    val EMOJI_SPORT_PAGE = 4

    var onInsertEmojiCallback: (Emoji) -> Unit = {}

    init {
        inflate(context, R.layout.view_chat_emoji_picker, this)

        viewPager = findViewById(R.id.emoji_view_pager)
        pagerAdapter = EmojiPagerAdapter(EmojiManager.categories, this)
        viewPager.adapter = pagerAdapter

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                this@EmojiPickerView.pagerCurrentPosition = position

                // Page 0 is invalidated each time it becomes selected, so it redraws from the
                // adapter's current data instead of showing what it held when last visible.
                if (position == 0) {
                    pagerAdapter.invalidateEmojisPage(0)
                }
            }
        })

        val tabs = findViewById<TabLayout>(R.id.emoji_tabs)
        tabs.setupWithViewPager(viewPager)

        // Expects tabIcons to have at least as many entries as there are categories. Each tab gets
        // a tinted icon from the emoji_tab_item color list.
        for (i in 0 until EmojiManager.categories.size) {
            val view = TintableImageView(context)
            view.setImageResource(EmojiManager.tabIcons[i])
            ContextCompat.getColorStateList(context, R.color.emoji_tab_item)?.let {
                view.setColorFilter(it)
            }
            tabs.getTabAt(i)!!.customView = view
        }

        // The first tab's icon is marked selected by hand so its tint matches the page shown at
        // start.
        tabs.getTabAt(0)?.customView?.isSelected = true
    }

    fun show() {
        // Sizes the picker to the recorded keyboard height. layoutParams must already exist,
        // meaning the view has been added to a parent.
        layoutParams.let {
            it.height = AppSession.keyboardHeight
            layoutParams = it
        }

        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun initSkinPopupWindow() {
        // Runs on every opening of the skin selector, so each popup gets a new view and a new
        // window. The background drawable, together with isOutsideTouchable, lets a touch outside
        // the popup dismiss it.
        emojiSkinPopupView = LayoutInflater.from(context).inflate(R.layout.view_emoji_skin_popup, null) as EmojiSkinSelectorPopupView
        emojiSkinPopupView?.listener = this

        popupWindow = PopupWindow(emojiSkinPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow?.isOutsideTouchable = true
        popupWindow?.setBackgroundDrawable(BitmapDrawable(resources, ""))
    }

    override fun insertEmoji(emoji: Emoji) {
        onInsertEmojiCallback(emoji)
    }

    override fun openSkinSelector(emoji: Emoji, view: View) {
        setScrollable(false)
        initSkinPopupWindow()
        emojiSkinPopupView?.let { it ->
            it.bind(emoji)
            it.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // showAsDropDown places the popup below the anchor. Subtracting the anchor's height
            // and the popup's height moves it above the emoji, with a 3dp gap.
            val yOffset = -view.height - it.measuredHeight - LayoutHelper.dp(3f)
            val xOffset: Int
            // Offsets are measured from the anchor's left edge. Normally the popup is centred on
            // the emoji: a 200 px popup over a 40 px emoji gives -100 + 20 = -80. If centring
            // would cross the left edge, the offset is -view.x. If it would cross the right edge,
            // the popup is shifted so it ends at this view's measuredWidth.
            xOffset = when {
                view.x + view.measuredWidth / 2 - it.measuredWidth / 2 < 0 -> (it.measuredWidth - view.x - it.measuredWidth).toInt()
                view.x + view.measuredWidth / 2 + it.measuredWidth / 2 > measuredWidth -> (measuredWidth - view.x - it.measuredWidth).toInt()
                else -> (-it.measuredWidth / 2 + view.measuredWidth / 2)
            }

            popupWindow?.let { window ->
                window.showAsDropDown(view, xOffset, yOffset)
                // The dismiss listener removes itself and restores paging, however the popup was
                // closed.
                window.setOnDismissListener {
                    window.setOnDismissListener(null)
                    setScrollable(true)
                }
            }
        }
    }

    override fun dismissPopup() {
        popupWindow?.dismiss()
    }

    fun updateSkinnedEmoji(emoji: Emoji) {
        pagerAdapter.updateSkinnedEmoji(pagerCurrentPosition, emoji)

        // A skin change made on page 0 also invalidates EMOJI_PEOPLE_PAGE and EMOJI_SPORT_PAGE, so
        // those pages redraw from the updated data.
        if (pagerCurrentPosition == 0) {
            pagerAdapter.invalidateEmojisPage(EMOJI_PEOPLE_PAGE)
            pagerAdapter.invalidateEmojisPage(EMOJI_SPORT_PAGE)
        }
    }

    /**
     * The emoji is inserted first, then its page is updated, and paging is unlocked last.
     */
    override fun onSelect(emoji: Emoji) {
        onInsertEmojiCallback(emoji)
        updateSkinnedEmoji(emoji)
        setScrollable(true)
    }

    internal fun setScrollable(scrollable: Boolean) {
        pagerAdapter.setEmojiPickerScrollable(pagerCurrentPosition, scrollable)
    }
}
