/*
 * Shows a feed of posts from PostsViewModel in a RecyclerView, with pull-to-refresh, an info panel
 * that takes the list's place, and an embedded YouTube player card. onPreCreate creates the view
 * model and adapter before anything else. onCreate subscribes to the view model's events, and each
 * event is turned into a view change: redrawing the list, setting the badge, hiding or showing the
 * compose icon, or opening share, menu and forward sheets. Tapping a YouTube post plays it inline
 * instead of opening PostActivity. The lateinit viewModel must be set before `active` changes
 * value or the base class reads it.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.MobileAds

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.PostsAdapter
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.ShareHelper
import im.grouvi.app.modules.postCompose.PostComposeModule
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.PostCategoriesActivity
import im.grouvi.app.ui.activities.PostSearchActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.PostsViewModel

class PostsFragment : BaseTabFragment(), YouTubeVideoFragment.Listener
{
    private lateinit var adapter: PostsAdapter
    private lateinit var viewModel: PostsViewModel

    // Looked up again on every access; it is null when no YouTubeVideoFragment sits at that id, so
    // every caller uses a safe call.
    private val youTubeVideoFragment get() = childFragmentManager.findFragmentById(R.id.youtube_fragment) as? YouTubeVideoFragment

    // Only a real change reaches the view model: setting true while already true returns before
    // viewModel is read.
    override var active: Boolean = true
        set(value) {
            if (field == value)
                return

            field = value
            viewModel.active = value
        }

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    companion object
    {
        // The position goes into the arguments under "position" and defaults to 0; this class
        // never reads it back.
        fun newInstance(position: Int = 0) =
                PostsFragment().apply {
                    arguments = Bundle().apply {
                        putInt("position", position)
                    }
                }
    }

    override fun onPreCreate()
    {
        // Assigned before super.onPreCreate(), so getBaseViewModel() and the active setter find it
        // set if the base class uses them there; the adapter wraps the same view model, so both
        // see the same data.
        viewModel = ViewModelProviders.of(this).get(PostsViewModel::class.java).also { it.init() }
        adapter = PostsAdapter(viewModel)

        super.onPreCreate()
    }

    override fun onResume()
    {
        super.onResume()
        // Refreshes the tab badge on every resume, not only when a badge event arrives.
        viewModel.syncBadge()
    }

    // Both menu listeners return false, so the click is not reported as handled, and each starts
    // its activity only while a context is attached.
    override fun builder(): FragmentToolbar =
            FragmentToolbar.Builder()
                    .withId(kg.jia.R.id.toolbar)
                    .withTitleId(R.id.toolbar_title)
                    .withTitle(R.string.main_posts)
                    .withNavigationButton(R.drawable.ic_menu_black_24dp, { onNavigationButtonClicked() })
                    .withMenu(R.menu.menu_posts)
                    .withMenuItems(
                            mutableListOf(R.id.search_button, R.id.compose_button),
                            mutableListOf(
                                    MenuItem.OnMenuItemClickListener { context?.let { it1 -> PostSearchActivity.start(it1) }; false },
                                    MenuItem.OnMenuItemClickListener { context?.let { it1 -> PostComposeModule.start(it1) }; false }
                            )
                    )
                    .build()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_posts, container, false).also { view ->
                val toolbar = view.findViewById<Toolbar>(kg.jia.R.id.toolbar)
                (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The adapter comes from onPreCreate, so a recreated view is given the same adapter and
        // data again.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
        // With no item animator, the full notifyDataSetChanged from the items observer redraws
        // rows without change animations.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = null
        // The spinner stays on until refreshFinishedEvent clears it in onCreate.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { viewModel.refresh() }

        setYoutubeWrapper()

        requireView().findViewById<ImageView>(R.id.youtube_player_close_btn).setOnClickListener { closeYoutubePlayer() }
    }

    private fun setComposeIconVisibility(visible: Boolean)
    {
        view?.findViewById<Toolbar>(kg.jia.R.id.toolbar)?.let {
            it.menu.findItem(R.id.compose_button).isVisible = visible
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Registered with the fragment as lifecycle owner, so LiveData delivers only while it is
        // started, which is after onViewCreated and before onDestroyView; that keeps requireView()
        // in these callbacks from failing.
        viewModel.itemsLiveEvent.observe(this, Observer {
            syncUI()
            adapter.notifyDataSetChanged()
        })

        viewModel.refreshFinishedEvent.observe(this, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        })

        viewModel.onPostClickLiveEvent.observe(this, Observer { post ->
            post?.let { model ->

                activity?.also { activity ->
                    if (model.isYoutube)
                        // A YouTube post with no video id does nothing at all.
                        model.youtubeVideoId?.let { showYoutubePlayer(it) }
                    else
                        PostActivity.start(activity, model)

                }
            }
        })

        viewModel.onSharePostClickLiveEvent.observe(this, Observer { post ->
            post?.let { startActivity(Intent.createChooser(ShareHelper.shareContentToExternalApp(it), App.s(R.string.share_share_to))) }
        })

        viewModel.onMoreButtonClickLiveEvent.observe(this, Observer { post ->
            post?.let { activity?.let { activity -> BottomContextMenuFragmentNew.show(activity as AppCompatActivity, viewModel.getMenuItems(it)) } }
        })

        viewModel.infoTextLiveEvent.observe(this, Observer { syncUI() })

        viewModel.onPostTabBadgeUpdateLiveEvent.observe(this, Observer {
            // A null badge value is ignored and leaves the badge unchanged.
            it?.also { setBadgeCounter(it) }
        })

        viewModel.composeAllowedLiveData.observe(this, Observer {
            it?.also { setComposeIconVisibility(it) }
        })

        // Opens the forward sheet with the event value cast to ContentMessage and the host cast to
        // AppCompatActivity.
        viewModel.forwardPostLiveEvent.observe(this, Observer { it?.let { activity?.let { it1 -> BottomForwardFragment.Factory.show(it as ContentMessage, it1 as AppCompatActivity) } } })

        // Called on every onCreate, so each new fragment instance starts the Mobile Ads SDK again.
        MobileAds.initialize(context)
    }

    private fun syncUI()
    {
        // infoText holds a string resource id; when it is set, the panel replaces the list. For
        // example, R.string.no_internet_connection shows the text and the image, while any other
        // id shows the text with the image gone.
        if (viewModel.infoText != null)
        {
            viewModel.infoText?.let { requireView().findViewById<TextView>(R.id.info_text_view).text = App.s(it) }
            requireView().findViewById<LinearLayout>(R.id.info_text_wrapper).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.info_image_view).visibility = if (viewModel.infoText != R.string.no_internet_connection) View.GONE else View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        }
        else
        {
            requireView().findViewById<LinearLayout>(R.id.info_text_wrapper).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    // The navigation button opens the post categories screen, and only while attached to an
    // activity.
    private fun onNavigationButtonClicked()
    {
        activity?.also { PostCategoriesActivity.start(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration?)
    {
        super.onConfigurationChanged(newConfig)

        if (active)
        {
            // Only the active tab resizes its player: landscape switches it to full screen, and
            // any other orientation or a null config leaves full screen.
            youTubeVideoFragment?.setFullScreen(newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    private fun setYoutubeWrapper()
    {
        // Corner radius and elevation are set only on Lollipop and later; LayoutHelper.dp gives a
        // whole number that is converted to Float here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            requireView().findViewById<CardView>(R.id.youtube_fragment_wrapper).apply {
                radius = LayoutHelper.dp(10f).toFloat()
                elevation = LayoutHelper.dp(10f).toFloat()
            }
        }
    }

    private fun showYoutubePlayer(youtubeVideoId: String)
    {
        // Closing first stops any earlier video and hides the progress bar before the new video id
        // is loaded; the full screen flag comes from the activity's current orientation.
        closeYoutubePlayer()

        val isFullscreen = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

        youTubeVideoFragment?.setVideoPlayer(
                videoId = youtubeVideoId,
                listener = this,
                isFullScreen = isFullscreen)

        requireView().findViewById<CardView>(R.id.youtube_fragment_wrapper).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.youtube_player_close_btn).visibility = View.VISIBLE
    }

    private fun closeYoutubePlayer()
    {
        youTubeVideoFragment?.closeVideo()
        // Called directly because closing the video may not trigger the player's own controls
        // callback.
        onControlsHide()

        requireView().findViewById<CardView>(R.id.youtube_fragment_wrapper).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.youtube_player_close_btn).visibility = View.GONE
    }

    override fun onControlsHide()
    {
        // This callback and onControlsShow below come from the player's listener and keep the
        // progress bar visible only while the controls are shown.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    override fun onControlsShow()
    {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    // Intentionally empty, so subtitle and progress requests have no effect on this tab.
    override fun setToolbarSubtitle(subtitle: String, showProgress: Boolean)
    {
    }
}
