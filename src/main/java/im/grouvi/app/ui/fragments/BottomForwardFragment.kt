/*
 * Bottom-sheet dialog for forwarding one message or one attachment to the user's chats, or for
 * sharing it to external apps. Factory.show creates the fragment, fills its message, attachment,
 * forwarding info and link fields, then adds it by transaction. When the dialog is built, it wraps
 * the lazily inflated containerView, wires every control and loads the filtered chat list into
 * chatsAdapter. The adapter's callbacks then drive the subtitle, send button and search mode.
 * Sending posts one message per selected chat through ChatManager, with freshly copied
 * attachments, and then dismisses the sheet.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.BottomForwardChatsAdapter
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.ChatManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.ForwardedMessageInfo
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.ShareHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.extensions.TextBox

import java.io.IOException

/**
 * Search box events arrive through TextBox.Listener, and selection and item-count changes arrive
 * through the adapter's Listener; all state fields are filled by Factory.show before the fragment
 * is added.
 */
class BottomForwardFragment : BottomSliderDialogFragment(), TextBox.Listener,
	BottomForwardChatsAdapter.Listener {

	/**
	 * Kept so that onPause can dismiss the same dialog that onCreateDialog built.
	 */
	private var mDialog: Dialog? = null

	/**
	 * The public show overloads set exactly one of message and attachment; forwardMessage checks
	 * message first.
	 */
	private var message: ContentMessage? = null
	private var forwardedMessageInfo: ForwardedMessageInfo? = null
	private var attachment: Attachment? = null
	/**
	 * Null when show could derive no link; initUI then hides the copy-link button.
	 */
	private var messageLink: String? = null
	private var searchBox: TextBox? = null

	/**
	 * Shared by the chat grid, the search filter and the selection callbacks; its shortMode flag
	 * is switched off by enableDirectsSearchMode.
	 */
	private val chatsAdapter =
		BottomForwardChatsAdapter(true)

	/**
	 * Filled in onCreateDialog from the display metrics.
	 */
	private var deviceHeight = 0
	private var deviceWidth = 0

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		mDialog = (activity
		?.let { AlertDialog.Builder(it, R.style.BottomDialog) }
		)?.let {
			it.setView(containerView)
			it.create()
		}

		mDialog?.let {
			// Full width, content height, pinned to the bottom, with a transparent window
			// background, so only the inflated layout is drawn; the keyboard starts hidden.
			it.window?.let { window ->
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
				window.setGravity(Gravity.BOTTOM)
				window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			}
		}

		// Every touch on the container is passed to processOnTouch and consumed by returning true.
		containerView.setOnTouchListener { v, event ->
			processOnTouch(event)
			true
		}

		val displayMetrics = DisplayMetrics()
		(activity
		?.windowManager
		?.defaultDisplay
		)?.getMetrics(displayMetrics)

		// For example, a 1920px display at 3x density, where dp(24f) gives 72, yields 1848.
		deviceHeight = displayMetrics.heightPixels - LayoutHelper.dp(24f)
		deviceWidth = displayMetrics.widthPixels

		initUI(containerView)

		loadItems()

		return mDialog as AlertDialog
	}

	/**
	 * A chat is kept only if the user is joined, not banned and the channel is not deleted. Direct
	 * chats always pass, group chats pass only if one of the five type flags is set, and other
	 * channel kinds are dropped. Read-only groups are kept only for admins and owners.
	 */
	private fun loadItems() {
		ChannelItemsManager.get()
			.map { it
				.filter { it.membership.role.isJoined && !it.membership.banType.isBanned && !it.channel.deleted }
				.filter { when (it.channel) {
					is DirectChannel -> true
					is GroupChannel -> (it.channel
						.let {
							it.isPublic ||
							it.isPrivate ||
							it.isAnonymous ||
							it.isPersonal ||
							it.isMandatory
						})
					else -> false
				} }
				.filter { !((it.channel as? GroupChannel)?.readOnly ?: false) || it.membership.role.isAdmin || it.membership.role.isOwner  }
			}
			.subscribe {
				chatsAdapter.setItems(it.sorted())
				chatsAdapter.notifyDataSetChanged()
				// An empty result replaces the subtitle with the no-chats text.
				if (it.isEmpty()) {
					view!!.findViewById<TextView>(R.id.forward_sheet_subtitle).setText(R.string.chat_you_have_no_chats)
				}
			}
	}

	private fun initUI(view: View) {
		this.view!!.findViewById<Button>(R.id.forward_sheet_send_button)
		.setOnClickListener { forwardMessage() }

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_header_copy_link_button)
		.setOnClickListener {
			messageLink?.let {
				TextHelper.copyTextToClipboard(it)
				Helper.showSuccessCheckMark()
			}
		}

		// The search button and the back button swap the header and the search container; back
		// also clears the query.
		this.view!!.findViewById<ImageView>(R.id.forward_sheet_header_search_button)
		.setOnClickListener {
			searchBox?.focus()
			this.view!!.findViewById<LinearLayout>(R.id.forward_sheet_header).visibility = View.GONE
			this.view!!.findViewById<LinearLayout>(R.id.forward_sheet_search_container).visibility = View.VISIBLE
		}

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_search_back)
		.setOnClickListener {
			searchBox?.clear()
			this.view!!.findViewById<LinearLayout>(R.id.forward_sheet_header).visibility = View.VISIBLE
			this.view!!.findViewById<LinearLayout>(R.id.forward_sheet_search_container).visibility = View.GONE
		}

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_whatsapp)
		.setOnClickListener { onAppClick(WA_PACKAGE) }

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_fb)
		.setOnClickListener { onAppClick(FB_PACKAGE) }

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_messenger)
		.setOnClickListener { onAppClick(FM_PACKAGE) }

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_twitter)
		.setOnClickListener { onAppClick(TW_PACKAGE) }

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_more)
		.setOnClickListener { startShareIntentActivity() }

		// The link is computed in show before the dialog exists, so it is already known here.
		this.view!!.findViewById<ImageView>(R.id.forward_sheet_header_copy_link_button)?.let {
			it.visibility = if (messageLink == null)
				View.GONE
				else
				View.VISIBLE
		}

		// Apps that are not installed are dimmed to 0.2 but stay clickable; onAppClick ignores
		// them.
		this.view!!.findViewById<ImageView>(R.id.forward_sheet_whatsapp)
		.alpha = if (appInstalled(WA_PACKAGE)) 1.0f else 0.2f

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_fb)
		.alpha = if (appInstalled(FB_PACKAGE)) 1.0f else 0.2f

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_twitter)
		.alpha = if (appInstalled(TW_PACKAGE)) 1.0f else 0.2f

		this.view!!.findViewById<ImageView>(R.id.forward_sheet_messenger)
		.alpha = if (appInstalled(FM_PACKAGE)) 1.0f else 0.2f

		chatsAdapter.listener = this

		this.view!!.findViewById<RecyclerView>(R.id.forward_sheet_contacts_recycler)
		.adapter = chatsAdapter

		// Chats are laid out four per row.
		this.view!!.findViewById<RecyclerView>(R.id.forward_sheet_contacts_recycler)
		.layoutManager = GridLayoutManager(activity, 4)

		searchBox = TextBox(view.findViewById(R.id.forward_sheet_search_box), view.findViewById(R.id.forward_sheet_search_clear))
		searchBox?.listener = this
	}

	/**
	 * getApplicationIcon throws for an unknown package, and any exception is read as not
	 * installed.
	 */
	private fun appInstalled(app: String): Boolean {
		return try {
			activity?.packageManager?.getApplicationIcon(app)
			true
		} catch (e: Exception) {
			false
		}
	}

	/**
	 * Dismissing on pause keeps the sheet from staying open after the screen goes to the
	 * background.
	 */
	override fun onPause() {
		super.onPause()

		mDialog?.dismiss()
	}

	/**
	 * Each selected chat gets its own share call. If neither message nor attachment is set,
	 * nothing is sent but the sheet still closes.
	 */
	private fun forwardMessage() {
		chatsAdapter
		.selectedItems
		.forEach {
			when {
				message != null ->
					share(it.channel, it.membership, forwardedMessageInfo, message?.text, message?.attachments)
				attachment != null ->
					share(it.channel, it.membership, attachments = listOf(attachment!!))
			}
		}

		dismiss()
	}

	/**
	 * The remaining insertMessageAndSend arguments are passed as null. The check mark is shown
	 * once per chat, so three selected chats show it three times.
	 */
	private fun share(channel: Channel, membership: Membership, forwardedMessage: ForwardedMessageInfo? = null, messageText: String? = null, attachments: List<Attachment>? = null) {
		ChatManager.insertMessageAndSend(channel, membership, messageText, copyMessageAttachments(attachments), null, forwardedMessage, null)
		Helper.showSuccessCheckMark()
	}

	// Deep-copies the attachments through a JSON round trip
	private fun copyMessageAttachments(attachments: List<Attachment>?): MutableList<Attachment> {
		// Each sent message gets its own attachment objects rather than sharing the source's. Null
		// input gives an empty list.
		val copy = mutableListOf<Attachment>()

		try {
			attachments?.forEach {
				val attachment = it
					.toJsonString()
					?.let {
						try {
							GsonFactory.gson
							.fromJson<Attachment>(it, object : TypeToken<Attachment>() {}.type)
						} catch (e: JsonParseException) {
							e.printStackTrace()
							null
						}
					}

				// A parse failure drops only that attachment. An IOException ends the loop, but
				// attachments copied so far are kept.
				if (attachment != null) {
					copy.add(attachment)
				}
			}
		} catch (e: IOException) {
			LogHelper.e(e)
		}

		return copy
	}

	/**
	 * Any non-empty keyword leaves short mode. The filter runs for every keyword, including an
	 * empty one, which the adapter receives as is.
	 */
	override fun onTextEnter(sender: TextBox, keyword: String) {
		if (sender == searchBox) {
			if (keyword.isNotEmpty()) {
				enableDirectsSearchMode()
			}

			chatsAdapter.filterItems(keyword)
			chatsAdapter.notifyDataSetChanged()
		}
	}

	/**
	 * Restores the header and hides the keyboard that onFocus opened.
	 */
	override fun onClear(sender: TextBox) {
		view!!.findViewById<LinearLayout>(R.id.forward_sheet_header).visibility = View.VISIBLE
		view!!.findViewById<LinearLayout>(R.id.forward_sheet_search_container).visibility = View.GONE

		val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(searchBox?.editText?.getWindowToken(), 0)
	}

	/**
	 * Focusing the search expands the list and opens the keyboard for the box.
	 */
	override fun onFocus(sender: TextBox) {
		if (sender == searchBox) {
			enableDirectsSearchMode()

			val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.showSoftInput(searchBox?.editText, 0)
		}
	}

	/**
	 * The switch is one-way. Once shortMode is off, the apps row stays hidden, and nothing here
	 * turns it back on.
	 */
	private fun enableDirectsSearchMode() {
		if (chatsAdapter.shortMode) {
			view!!.findViewById<LinearLayout>(R.id.forward_sheet_apps_holder).visibility = View.GONE
			chatsAdapter.shortMode = false
			chatsAdapter.notifyDataSetChanged()
		}
	}

	/**
	 * Shows the empty-message view whenever the adapter reports zero visible items, for example
	 * after a search matches nothing.
	 */
	override fun onItemsCountChange(count: Int) {
		view!!.findViewById<TextView>(R.id.forward_sheet_empty_message).visibility = if (count == 0)
			View.VISIBLE
		else
			View.GONE
	}

	/**
	 * Joins the titles with commas: selecting "Ann" and then "Team" gives "Ann, Team", and the
	 * send button shows the count 2.
	 */
	override fun onSelectedUsersChange(items: Set<ChannelItem>) {
		if (items.isNotEmpty()) {
			var selectedUserNames = ""
			items.forEach { selectedUserNames += (if (selectedUserNames.isEmpty()) "" else ", ") + it.channel.displayTitle }
			view!!.findViewById<TextView>(R.id.forward_sheet_subtitle).text = App.s(R.string.forward_item_view_share_to, selectedUserNames)

			enableDirectsSearchMode()

			view!!.findViewById<Button>(R.id.forward_sheet_send_button).text = App.s(R.string.chat_attachment_send_n, items.size)
			view!!.findViewById<LinearLayout>(R.id.forward_sheet_invite_directs_button_wrapper).visibility = View.VISIBLE
			view!!.findViewById<Button>(R.id.forward_sheet_invite_directs_button_wrapper_clone).visibility = View.VISIBLE
		} else {

			// With nothing selected, the default subtitle returns and both invite/send wrappers
			// are hidden.
			view!!.findViewById<TextView>(R.id.forward_sheet_subtitle).setText(R.string.forward_item_view_subtitle)

			view!!.findViewById<LinearLayout>(R.id.forward_sheet_invite_directs_button_wrapper).visibility = View.GONE
			view!!.findViewById<Button>(R.id.forward_sheet_invite_directs_button_wrapper_clone).visibility = View.GONE
		}
	}

	/**
	 * Shakes the grid when the adapter refuses another selection.
	 */
	override fun onMaxUsersSelected() {
		val shake = AnimationUtils.loadAnimation(activity as Context, R.anim.shake)

		view!!.findViewById<RecyclerView>(R.id.forward_sheet_contacts_recycler)?.startAnimation(shake)
	}

	/**
	 * A tap on an app that is not installed does nothing.
	 */
	private fun onAppClick(app: String) {
		if (appInstalled(app)) {
			startShareIntentActivity(app)
		}
	}

	/**
	 * With app null, as from the "more" button, the chooser lists every matching app. An
	 * attachment is passed only when it is a MediaAttachment.
	 */
	private fun startShareIntentActivity(app: String? = null) {
		startActivity(
			Intent.createChooser(
				ShareHelper.shareContentToExternalApp(message, mediaAttachment = attachment as? MediaAttachment, app = app),
				App.s(R.string.forward_item_view_title)
			)
		)
	}

	/**
	 * First accessed in onCreateDialog, which inflates the layout without a parent.
	 */
	override val containerView: ViewGroup by lazy {
		View.inflate(context, R.layout.fragment_bottom_forward, null) as ViewGroup
	}

	/**
	 * Package names checked by appInstalled and used as share targets.
	 */
	companion object Factory {
		const val FM_PACKAGE = "com.facebook.orca" // facebook messenger
		const val FB_PACKAGE = "com.facebook.katana" // facebook
		const val TW_PACKAGE = "com.twitter.android" // twitter
		const val WA_PACKAGE = "com.whatsapp" // whatsapp

		fun show(message: ContentMessage, activity: AppCompatActivity) = show(message, null, null, activity)

		fun show(message: ContentMessage, channel: Channel?, activity: AppCompatActivity) = show(message, null, channel, activity)

		fun show(attachment: Attachment, channel: Channel?, activity: AppCompatActivity) = show(null, attachment, channel, activity)

		private fun show(message: ContentMessage?, attachment: Attachment?, channel: Channel?, activity: AppCompatActivity): BottomForwardFragment {
			return BottomForwardFragment()
			.also {
				// A message that was already forwarded keeps its first source instead of pointing at
				// this channel. The caller's message is left as it is.
				it.message = message
				it.forwardedMessageInfo = message?.let { m -> m.forwardedMessageInfo ?: ForwardedMessageInfo(m, channel) }

				it.attachment = attachment

				// A Post uses its own url. Otherwise a group's deeplinkUrl "D" and serial 42 give
				// "D/42". Direct chats, attachment-only shares and groups without a deeplink get
				// null.
				it.messageLink = if (message is Post)
					message.url
				else
					(channel as? GroupChannel)?.let {
						message?.let { m -> it.deeplinkUrl?.let { it + "/" + m.serial } }
					}

				// commitAllowingStateLoss lets the sheet be added even after the activity has
				// saved its state.
				activity
				.supportFragmentManager
				.beginTransaction()
				.add(it, "open_bottom_share_sheet")
				.commitAllowingStateLoss()
			}
		}
	}
}
