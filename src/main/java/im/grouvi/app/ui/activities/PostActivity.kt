/*
 * Shows one post as a scrolling list with a toolbar, floating comment, like and more buttons, and
 * reading settings for font size, typeface and night mode. The post arrives as a JSON string in
 * the launching intent. onPreCreate parses it and hands it to PostViewModel with the stored
 * reading preferences, then observes the view model's live data and events and turns each into
 * navigation, sharing, forwarding, menus or video playback. Each reading-setting change is written
 * to Preferences, copied onto the view model, and followed by updateCache and a full adapter
 * refresh.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.PostAdapter
import im.grouvi.app.adapters.PostBlockClickedItem
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.CheckBoxMenuItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.OptionMenuItem
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.SeekBarMenuItem
import im.grouvi.app.entity.TagType
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.helpers.ShareHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.helpers.TypefaceHelper
import im.grouvi.app.ui.extensions.PostBlockTextView
import im.grouvi.app.ui.extensions.PostFloatingButtonView
import im.grouvi.app.ui.fragments.BottomContextMenuFragment
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import im.grouvi.app.ui.fragments.BottomForwardFragment
import im.grouvi.app.ui.fragments.BottomWebViewFragment
import im.grouvi.app.ui.fragments.PostBottomContextMenuFragment
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.PostViewModel

import kotlinx.android.synthetic.main.activity_post.*

class PostActivity : AppActivity(), PostBlockTextView.Listener, PostBottomContextMenuFragment.Listener {

    // All three entry points store the serialized object under keyPostMessage, and onPreCreate
    // always parses that extra as a Post, so a ContentMessage passed here is read through Post's
    // JSON shape.
    companion object {
        const val keyPostMessage = "post_message"
        fun start(context: Context, postMessage: Post) {
            val intent = Intent(context, PostActivity::class.java)
            intent.putExtra(keyPostMessage, postMessage.toJsonString())
            context.startActivity(intent)
        }

        fun start(context: Context, contentMessage: ContentMessage) {
            val intent = Intent(context, PostActivity::class.java)
            intent.putExtra(PostActivity.keyPostMessage, contentMessage.toJsonString())
            context.startActivity(intent)
        }

        /**
         * Puts the same extra as start but returns the intent, so the caller decides how and when
         * to launch it.
         */
        fun createIntent(context: Context, contentMessage: ContentMessage): Intent {
            return Intent(context, PostActivity::class.java).apply {
                putExtra(PostActivity.keyPostMessage, contentMessage.toJsonString())
            }
        }
    }

    // Assigned only in onPreCreate, so getBaseViewModel throws
    // UninitializedPropertyAccessException if it is called before that.
    private lateinit var viewModel: PostViewModel
    override fun getBaseViewModel(): BaseViewModel? = viewModel

    private lateinit var adapter: PostAdapter
    // Set through setFragment by the settings sheet; while it is null, the menu refresh in
    // changeTypeFace is skipped.
    private var bottomContextMenu: PostBottomContextMenuFragment? = null

    // onCreate binds adapter and reads viewModel, so both must be created here before
    // super.onPreCreate and before onCreate runs.
    override fun onPreCreate() {
        val post = try {
            // A missing extra gives a null string, and Gson returns null for it; a malformed one
            // is printed and also becomes null, and that null post is still passed to init.
            GsonFactory.gson.fromJson<Post>(intent.getStringExtra(keyPostMessage),object: TypeToken<Post>() {}.type)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
        viewModel = ViewModelProviders.of(this).get(PostViewModel::class.java)
        viewModel.init(
                post,
                Preferences.isPostsNightModeEnabled,
                Preferences.postTextSizeIncrement,
                Preferences.postTypeFace)
        // Every observer below is tied to this activity's lifecycle, and `it?.let` ignores null
        // emissions.
        viewModel.postLiveData.observe(this, Observer {
            it?.let(::setPost)
        })
        // Wraps the view model's share content in a system chooser titled with the share_share_to
        // string.
        viewModel.onSharePostClickLiveEvent.observe(this, Observer {
            it?.let {
                startActivity(Intent.createChooser(ShareHelper.shareContentToExternalApp(it), App.s(R.string.share_share_to)))
            }
        })
        viewModel.onOpenCommentsGroupLiveEvent.observe(this, Observer {
            it?.let {
                AbstractChatActivity.start(this, withChannel = it)
            }
        })
        viewModel.showImageLiveEvent.observe(this, Observer {
            it?.let {
                MediaViewActivity.startForPost(this, it)
            }
        })
        viewModel.playVideoLiveEvent.observe(this, Observer {
            it?.let { playVideo(it) }
        })
        // The menu entries come from viewModel.getMenuItems applied to the event's value.
        viewModel.onMoreButtonClickLiveEvent.observe(this, Observer {
            it?.let {
                BottomContextMenuFragmentNew.show(
                        this,
                        viewModel.getMenuItems(it))
            }
        })

        viewModel.forwardPostLiveEvent.observe(this, Observer {
            it?.let {
                BottomForwardFragment.Factory.show(it, this)
            }
        })
        // Passes this, which implements PostBlockTextView.Listener, so block clicks and long
        // clicks come back to onItemClicked and onItemLongClicked.
        adapter = PostAdapter(viewModel, this)
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night style must be applied before super.onCreate and setContentView, or the
        // inflated views keep the default theme.
        if (Preferences.isPostsNightModeEnabled) {
            setTheme(R.style.PostNightMode)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)
        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        // Replaces whatever params the layout gave the list with full-width, full-height
        // CoordinatorLayout params.
        recycler_view.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(null)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Night mode takes the black-on-white back icon and day mode the white-on-black one; the
        // overflow icon below follows the same rule.
        toolbar.navigationIcon = App.d(
                if (viewModel.nightMode) {
                    R.drawable.back_button_black_on_white_bg
                } else {
                    R.drawable.back_button_white_on_black_bg
                })
        overflow_button.setImageDrawable(
                App.d( if (viewModel.nightMode) {
                    R.drawable.overflow_menu_button_black_on_white_bg
                } else {
                    R.drawable.overflow_menu_button_white_on_black_bg
                }))
        // Passes this as the sheet's listener, which supplies the options through
        // getOptionMenuItems and registers the sheet through setFragment.
        overflow_button.setOnClickListener {
            PostBottomContextMenuFragment.show(this)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Home is the up arrow enabled on the action bar, and it acts exactly like back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    // Rebuilds the view model cache for the new configuration, then rebinds every row so the rows
    // show the rebuilt content.
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        viewModel.updateCache()
        adapter.notifyDataSetChanged()
    }

    override fun onItemClicked(item: PostBlockClickedItem) {
        // The last flag is true only when the adapter holds a post that is not an instant view, so
        // a null post gives false.
        LinkClickHelper.openLink(this, item.value, null, item.tag, adapter.post?.isInstantView == false)
    }

    override fun onItemLongClicked(item: PostBlockClickedItem, view: PostBlockTextView) {
        openContextMenu(item,view)
    }

    // The items are rebuilt from Preferences on every call, so they show the current state. The
    // slider runs from -4 to 4 in steps of 1, which gives nine positions. Each callback goes to
    // the matching private method below.
    override fun getOptionMenuItems(): List<OptionMenuItem> {
        return mutableListOf(
                SeekBarMenuItem(
                        action = Action.SelectFontSize,
                        minValue = -4f,
                        maxValue = 4f,
                        stepSize = 1f,
                        currentValue = Preferences.postTextSizeIncrement,
                        onSelectWithProgress = {
                            changeFontSize(it)
                        }),
                CheckBoxMenuItem(
                        action = Action.TypeFaceRoboto,
                        isChecked = TypefaceHelper.isPostTypefaceRoboto(),
                        onSelect = {
                            changeTypeFace("roboto")
                        },
                        typeface = Typeface.SANS_SERIF),
                CheckBoxMenuItem(
                        action = Action.TypeFaceGeorgia,
                        isChecked = TypefaceHelper.isPostTypefaceGeorgia(),
                        onSelect = {
                            changeTypeFace("georgia")
                        },
                        typeface = Typeface.SERIF),
                CheckBoxMenuItem(
                        action = Action.NightModeToggle,
                        isChecked = Preferences.isPostsNightModeEnabled,
                        onSelect = {
                            toggleNightMode()
                        }))
    }

    override fun setFragment(fragment: PostBottomContextMenuFragment?) {
        bottomContextMenu = fragment
    }

    // Choosing +2, for example, stores 2 and sets viewModel.fontSizeIncrement to 2 before
    // updateCache, so the cache is built from the new size before the rows are rebound.
    private fun changeFontSize(increment: Float) {
        Preferences.postTextSizeIncrement = increment
        viewModel.fontSizeIncrement = increment
        viewModel.updateCache()
        adapter.notifyDataSetChanged()
    }

    private fun changeTypeFace(typeFace: String) {
        // Picking the typeface already stored returns early and skips the rebuild. Otherwise the
        // open sheet is refreshed after Preferences changes, so its checkboxes can reflect the new
        // choice.
        if (typeFace == Preferences.postTypeFace) return
        Preferences.postTypeFace = typeFace
        viewModel.typeFace = typeFace
        viewModel.updateCache()
        bottomContextMenu?.refresh()
        adapter.notifyDataSetChanged()
    }

    // The flag is flipped and mirrored onto the view model, then recreate restarts the activity so
    // onCreate applies or drops the PostNightMode theme and picks the matching icons.
    private fun toggleNightMode() {
        Preferences.isPostsNightModeEnabled = !Preferences.isPostsNightModeEnabled
        viewModel.nightMode = Preferences.isPostsNightModeEnabled
        viewModel.updateCache()
        recreate()
        adapter.notifyDataSetChanged()
    }

    // Runs for each non-null post emitted by postLiveData. An instant-view post hides the whole
    // button row. Any other post fills the left, center and right buttons with its counters and
    // like state, and the click listeners are set again on every emission, replacing the previous
    // ones.
    private fun setPost(post: Post) {
        adapter.post = post
        adapter.notifyDataSetChanged()

        if (post.isInstantView.not()) {
            more_button.setButton(
                    nightMode = viewModel.nightMode,
                    position = PostFloatingButtonView.Position.LEFT
            )
            comment_button.setButton(
                    counter = post.commentsCount,
                    nightMode = viewModel.nightMode,
                    position = PostFloatingButtonView.Position.CENTER
            )
            like_button.setButton(
                    counter = post.likesCount,
                    activated = post.isLiked,
                    nightMode = viewModel.nightMode,
                    position = PostFloatingButtonView.Position.RIGHT
            )
            comment_button.setOnSingleClickListener {
                viewModel.onCommentClick()
            }
            like_button.setOnSingleClickListener {
                viewModel.onLikeClick()
            }
            more_button.setOnSingleClickListener {
                viewModel.onMoreButtonClick()
            }
            action_buttons_wrapper.visibility = View.VISIBLE
        } else {
            action_buttons_wrapper.visibility = View.GONE
        }
    }

    // A phone-number tag gets copy number, add to contacts and call, with no title. An
    // article-link tag gets only OpenLink, and only when item.isLink is true, so a non-link
    // article block gives an empty list. Any other block, including a null tag, gets Copy, Share
    // and ForwardPost under a title, plus OpenLink when it is a link.
    private fun openContextMenu(item: PostBlockClickedItem, view: PostBlockTextView) {
        var menuTitle: String? = null
        val menuOptions = mutableListOf<Action>().apply {
            if(item.tag?.type == TagType.PHONE_NUMBER) {
                addAll(listOf(Action.CopyNumber, Action.AddToContacts, Action.Call))
            } else {
                if (item.tag?.type != TagType.ARTICLE_LINK) {
                    add(Action.Copy)
                    add(Action.Share)
                    add(Action.ForwardPost)
                    menuTitle = App.s(R.string.post_block_action_menu)
                }
                if(item.isLink) add(Action.OpenLink)
            }
        }
        BottomContextMenuFragment.show(menuOptions, menuTitle, this, object: BottomContextMenuFragment.ActionChosenListener {
            override fun onActionChosen(action: Action) {
                // The pressed view is reset before any chosen action is handled, including actions
                // that fall through to the else branch.
                view.reset()
                when(action) {
                    Action.CopyNumber, Action.Copy -> {
                        TextHelper.copyTextToClipboard(item.value)
                    }
                    Action.Share -> {
                        // Reads viewModel.post rather than the adapter's post and does nothing
                        // when it is null; the shared text is the long-clicked block's value.
                        viewModel.post?.let { post ->
                            startActivity(Intent.createChooser(ShareHelper.shareContentToExternalApp(post, item.value), App.s(R.string.share_share_to)))
                        }
                    }
                    Action.ForwardPost -> {
                        // This sets text on a copy of the Post held by postLiveData, so the
                        // loaded post keeps its own text after forwarding.
                        viewModel.postLiveData.value?.let { loadedPost ->
                            val post = GsonFactory.gson.fromJson<Post>(loadedPost.toJsonString(), object: TypeToken<Post>() {}.type)
                            post.text = TextHelper.getQuotedText(item.value)
                            BottomForwardFragment.Factory.show(post, this@PostActivity)
                        }
                    }
                    // Calls and links both go through the same link handler as a plain tap, with
                    // the same instant-view flag.
                    Action.Call, Action.OpenLink -> {
                        LinkClickHelper.openLink(this@PostActivity, item.value, null, item.tag, adapter.post?.isInstantView == false)                    }
                    Action.AddToContacts -> {
                        // Opens the system contact-insert screen with the block's value filled in
                        // as the phone number.
                        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE)
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, item.value)
                        startActivity(intent)
                    }
                    else -> Unit
                }
            }
        })
    }

    // Does nothing while the adapter holds no post. The sheet is added without a container under a
    // fixed tag, and commitAllowingStateLoss lets the commit go through even after state has been
    // saved, at the cost of possibly losing that state.
    private fun playVideo(videoPreviewAttachment: VideoPreviewAttachment) {
        adapter.post?.let { post ->
            val bottomSheet = BottomWebViewFragment.create(post, null, videoPreviewAttachment)
            supportFragmentManager.beginTransaction().run {
                add(bottomSheet, "open_bottom_video_sheet")
                commitAllowingStateLoss()
            }
        }
    }
}
