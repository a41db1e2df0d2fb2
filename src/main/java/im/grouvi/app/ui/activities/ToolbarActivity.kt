/*
 * Base activity that inflates a shared toolbar layout, binds its title, subtitle, logo, progress
 * and shadow views, and places each subclass's own layout inside a content frame. onCreate must
 * run before any setter here, because the lateinit views are bound only there. The overridden
 * setContentView then inflates into contentWrapper instead of replacing the whole screen.
 * Subclasses pick the outer layout through getLayoutResourceId, fill the toolbar through the
 * title, subtitle and logo setters, and toggle a loading state on the toolbar progress view and an
 * optional overlay.
 */
package im.grouvi.app.ui.activities

import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.PostSearchAvatarView
import im.grouvi.app.ui.extensions.SwipeBackLayout
import im.grouvi.app.ui.extensions.UserAvatarView

import org.jetbrains.anko.childrenSequence

abstract class ToolbarActivity : AppActivity(), SwipeBackLayout.SwipeBackListener {
    private lateinit var toolbar: Toolbar
    private var ivShadow: ImageView? = null

    protected lateinit var toolbarContentWrapper: View
    protected lateinit var toolbarTitle: TextView
    protected lateinit var toolbarSubTitle: TextView
    protected lateinit var toolbarProgressBar: View
    private lateinit var subTitleProgressBar: View
    protected lateinit var swipeBackLayout: SwipeBackLayout
    private lateinit var toolbarGroupLogo: GroupAvatarView
    private lateinit var toolbarUserLogo: UserAvatarView
    private lateinit var toolbarCommentsGroupLogo: PostSearchAvatarView
    private lateinit var toolbarShadow: View
    private lateinit var contentWrapper: FrameLayout
    private var contentOverlay: View? = null
    private lateinit var toolbarSubTitleWrapper: View

    /**
     * Each read builds a new container: a half-transparent black backdrop filling the parent, with
     * a fresh SwipeBackLayout on top registered to this activity. It also reassigns
     * swipeBackLayout and ivShadow, so both point at the most recent container.
     */
    private val swipeBackContainer: View
        get() {
            val container = RelativeLayout(this)
            swipeBackLayout = SwipeBackLayout(this)
            swipeBackLayout.setOnSwipeBackListener(this)

            ivShadow = ImageView(this)
            ivShadow?.setBackgroundColor(App.c(R.color.black_p50))
            container.addView(ivShadow, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            container.addView(swipeBackLayout)

            return container
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // super is called explicitly because this class's own setContentView inflates into
        // contentWrapper, which is only found after this outer layout exists.
        super.setContentView(getLayoutResourceId())
        contentWrapper = findViewById(R.id.content_wrapper) as FrameLayout
        // content_overlay may be absent from the layout, so it stays nullable; the cast lookups
        // around it throw if their view is missing.
        contentOverlay = findViewById(R.id.content_overlay)
        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbarShadow = findViewById(R.id.toolbar_shadow)
        toolbarContentWrapper = findViewById(R.id.toolbar_content_wrapper)
        toolbarGroupLogo = findViewById(R.id.toolbar_group_logo) as GroupAvatarView
        toolbarUserLogo = findViewById(R.id.toolbar_user_logo) as UserAvatarView
        toolbarCommentsGroupLogo = findViewById(R.id.toolbar_comments_group_logo) as PostSearchAvatarView
        toolbarTitle = findViewById(R.id.toolbar_title) as TextView
        toolbarSubTitleWrapper = findViewById(R.id.toolbar_sub_title_wrapper)
        toolbarSubTitle = findViewById(R.id.toolbar_sub_title) as TextView
        subTitleProgressBar = findViewById(R.id.subtitle_progress_bar)
        toolbarProgressBar = findViewById(R.id.toolbar_progress_bar)

        setSupportActionBar(toolbar)
        // The title is cleared so the action bar draws no text of its own; titles are shown
        // through toolbarTitle instead.
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        LayoutHelper.tintMenuIcons(menu)
        return super.onCreateOptionsMenu(menu)
    }

    protected fun setFlatToolbar() {
        toolbarShadow.visibility = View.GONE
    }

    override fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float) {
        // Shadow alpha falls as the screen is dragged away: a fractionScreen of 0 gives 1, 0.25
        // gives 0.75, and 1 gives fully transparent.
        ivShadow!!.alpha = 1 - fractionScreen
    }

    override fun setContentView(contentViewId: Int) {
        // The parent is passed with attachToRoot false so the root's layout attributes resolve
        // against a FrameLayout. The view then goes in at index 0, beneath existing children of
        // contentWrapper. A second call stacks another view underneath.
        val view = layoutInflater.inflate(contentViewId, contentWrapper, false)
        if (view == null) {
            return
        }
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        contentWrapper.addView(view, 0, params)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The up arrow enabled in onCreate acts as back and consumes the event.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onDraggingStarted() {

    }

    override fun onDraggingFinished() {

    }

    fun setToolbarTitle(title: Int) {
        toolbarTitle.setText(title)
    }

    fun setToolbarTitle(title: CharSequence) {
        toolbarTitle.text = title
    }

    /**
     * The resource overload wraps the string in a SpannableString to reach the Spannable version.
     */
    protected open fun setToolbarSubTitle(subTitle: Int, showProgressBar: Boolean) {
        setToolbarSubTitle(SpannableString(getString(subTitle)), showProgressBar)
    }

    fun setToolbarSubTitle(subTitle: Spannable?) {
        setToolbarSubTitle(subTitle, false)
    }

    protected open fun setToolbarSubTitle(subTitle: Spannable?, showProgressBar: Boolean) {
        // The wrapper is hidden when the subtitle is null or empty. Progress visibility follows
        // the flag alone.
        toolbarSubTitleWrapper.visibility = if (TextUtils.isEmpty(subTitle)) View.GONE else View.VISIBLE
        subTitleProgressBar.visibility = if (showProgressBar) View.VISIBLE else View.GONE
        toolbarSubTitle.text = subTitle
    }

    /**
     * Same visibility rules as setToolbarSubTitle, with showProgress defaulting to false.
     */
    protected open fun setToolbarSubtitle(subtitle: Spannable?, showProgress:Boolean = false) {
        toolbarSubTitleWrapper.visibility = if (TextUtils.isEmpty(subtitle)) View.GONE else View.VISIBLE
        subTitleProgressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
        toolbarSubTitle.text = subtitle
    }

    /**
     * A null channel leaves every logo unchanged. Only one logo is ever made visible and none are
     * hidden, so a later call with another channel kind leaves the earlier logo showing. Non-group
     * channels must be DirectChannel for the cast below.
     */
    protected fun setToolbarLogo(channel: Channel?) {
        if (channel == null) {
            return
        }
        if (channel is GroupChannel) {
            if (channel.isCommentsGroup) {
                toolbarCommentsGroupLogo.visibility = View.VISIBLE
                toolbarCommentsGroupLogo.showPostAvatarPlaceholder(channel, 40)
            } else {
                toolbarGroupLogo.visibility = View.VISIBLE
                toolbarGroupLogo.loadThumb(channel)
            }
        } else {
            toolbarUserLogo.visibility = View.VISIBLE
            val user = (channel as DirectChannel).user
            toolbarUserLogo.load(user)
        }
    }

    /**
     * The item needs an action view that contains an ImageView with id icon. A click is routed
     * through onOptionsItemSelected, so the home handling and subclass overrides apply. A long
     * press shows the title near the top: on a 1080 px wide display the x offset is 216 px and the
     * y offset is 48 dp. It returns true to consume the press.
     */
    protected fun configMenuItem(menuItem: MenuItem, icon: Int) {
        val view = menuItem.actionView
        (view.findViewById(R.id.icon) as ImageView).setImageResource(icon)
        (view.findViewById(R.id.icon) as ImageView).setColorFilter(App.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
        view.setOnClickListener { onOptionsItemSelected(menuItem) }
        view.setOnLongClickListener {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val width = size.x
            val toast = Toast.makeText(this@ToolbarActivity, menuItem.title, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP, width / 5, LayoutHelper.dp(48f))
            toast.show()
            true
        }
    }

    /**
     * The overlay is shown along with the progress view when the layout has one.
     */
    open fun showProgressBar() {
        toolbarProgressBar.visibility = View.VISIBLE
        contentOverlay?.visibility = View.VISIBLE
    }

    open fun hideProgressBar() {
        toolbarProgressBar.visibility = View.GONE
        contentOverlay?.visibility = View.GONE
    }

    /**
     * Recurses over the view and every descendant. This replaces any existing touch listener on
     * them. Returning false lets each touch still reach the view's normal handling.
     */
    protected fun hideKeyboardOnTouch(view: View) {
        view.setOnTouchListener { v, event ->
            hideSoftKeyboard()
            false
        }
        if (view is ViewGroup) {
            for (innerView in view.childrenSequence()) {
                hideKeyboardOnTouch(innerView)
            }
        }
    }

    /**
     * Subclasses may override this, but the layout must contain every id looked up in onCreate.
     */
    protected open fun getLayoutResourceId() = R.layout.activity_toolbar

}
