/*
 * Runs the message compose bar of a chat screen: a text field with an emoji picker, GIF search,
 * media attachments, reply and edit banners, a link preview and a payment request. Most draft
 * state lives in the AbstractChatViewModel. User actions write to its fields, such as
 * mediaAttachments, reply and selectedPaymentAccounts, then call syncControls, which reads them
 * back and shows or hides the child views before redrawing the buttons through updateButtons.
 * Typed text goes to the view model's GIF search or typing subject. Switching between the keyboard
 * and the emoji picker is coordinated by two flags that the KeyboardAwareLayout callbacks update.
 * viewModel must be assigned before any text change, click, sync or onCreate, because nearly every
 * path reads it.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import com.facebook.drawee.backends.pipeline.Fresco

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.InputEntry
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.helpers.StateKeeper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.emoji.EmojiManager
import im.grouvi.app.ui.emoji.EmojiRepeatListener
import im.grouvi.app.ui.extensions.ChatEditText
import im.grouvi.app.ui.extensions.KeyboardAwareLayout
import im.grouvi.app.viewmodels.AbstractChatViewModel

/**
 * Compose bar that keeps its child views and buttons in step with the view model's draft state and
 * reports picker, payment and menu requests to its Listener.
 */
class ChatEditorView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : KeyboardAwareLayout(context, attrs, defStyleAttr), TextWatcher {

    // The layout has to be inflated before the views below are looked up
    init {
        inflate(context, R.layout.view_chat_editor, this)
    }

    private val rootLayout: View = findViewById(R.id.root_layout)
    private val editText: ChatEditText = findViewById(R.id.message)
    private val emojiPickerView: EmojiPickerView = findViewById(R.id.emoji_picker_view)
    private val mediaAttachmentsView: MediaAttachmentsView = findViewById(R.id.media_attachments_view)
    private val replyView: ReplyView = findViewById(R.id.reply_view)
    private val messageEditView: MessageEditView = findViewById(R.id.message_edit_view)
    private val linkPreviewAttachment: LinkPreviewAttachmentView = findViewById(R.id.link_preview_attachment)
    private val gifPickerView: GifPickerView = findViewById(R.id.gif_picker_view)
    private val paymentRequestView: PaymentRequestView = findViewById(R.id.payment_request_view)

    private val sendButton: ImageView = findViewById(R.id.send_button)
    private val addMediaButton: View = findViewById(R.id.add_media_button)
    private val emojiPickerButton: ImageView = findViewById(R.id.emoji_picker_button)
    private val makePaymentButton: ImageView = findViewById(R.id.payment_button)

    /**
     * Holds the result of the last onShowKeyboard or onHideKeyboard callback.
     */
    private var keyboardVisible: Boolean = false
    /**
     * Set by toggleEmojiPicker when a keyboard transition starts. The next keyboard callback
     * completes the swap with the emoji picker and clears the flag.
     */
    private var waitingForKeyboard: Boolean = false

    /**
     * Read only by updateButtons, where it gates the payment button.
     */
    var isDirectChat: Boolean = false
    /**
     * Line limit used by setHintText once the field holds text.
     */
    private val inputMaxLines = 6

    var listener: Listener? = null

    lateinit var viewModel: AbstractChatViewModel

    /**
     * True only when the trimmed text is empty and no media is attached. For example, "   " with
     * zero attachments counts as empty, while an empty field with one photo does not. The trim
     * drops every character up to and including a space, so control characters count as blank too.
     */
    private val isEmpty: Boolean
        get() = editText.text.toString().trim { it <= ' ' }.isEmpty() && viewModel.mediaAttachments.isEmpty()

    /**
     * True only when there is text and no media. For example, "hi" plus one photo gives false.
     * Copied into viewModel.attachMenuVisible by updateButtons.
     */
    private val attachMenuVisible: Boolean
        get() = editText.text.toString().trim { it <= ' ' }.isNotEmpty() && viewModel.mediaAttachments.isEmpty()

    /**
     * Callbacks to the host screen for actions this view cannot perform itself.
     */
    interface Listener {
        fun showMediaPicker()
        fun onP2PPaymentButtonClick()
        fun invalidateOptionsMenu()
    }

    init {
        editText.addTextChangedListener(this)

        emojiPickerView.onInsertEmojiCallback = { emojiUnicode ->
            editText.input(emojiUnicode)
            EmojiManager.addRecentEmoji(emojiUnicode)
        }
        // EmojiRepeatListener drives the backspace key, and each tick sends a DEL key event, so
        // the field deletes exactly as a hardware backspace would, including whole emoji spans.
        emojiPickerView.findViewById<View>(R.id.emoji_backspace).setOnTouchListener(EmojiRepeatListener(OnClickListener {
            editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        }))
        // index is a position in viewModel.mediaAttachments. syncControls then redraws the
        // thumbnails and the buttons.
        mediaAttachmentsView.onRemoveAttachmentCallback = { index ->
            viewModel.mediaAttachments!!.removeAt(index)
            syncControls()
        }
        // Clears the reply on both the pending draft and the message being edited, so neither
        // sends it.
        replyView.onCancelReplyCallback = {
            viewModel.reply = null
            if (viewModel.editedMessage != null) viewModel.editedMessage!!.reply = null
        }
        messageEditView.onCancelEditCallback = { viewModel.resetChatEditorData() }
        gifPickerView.onClickGifCallback = { giphyImage ->
            viewModel.onClickGif(giphyImage)
        }
        paymentRequestView.onCancelPaymentRequestCallback = {
            paymentRequestView.hide()
            viewModel.selectedPaymentAccounts!!.clear()
        }
        sendButton.setOnSingleClickListener { sendButtonClicked() }
        addMediaButton.setOnClickListener { selectMedia() }
        emojiPickerButton.setOnClickListener { toggleEmojiPicker() }
        makePaymentButton.setOnClickListener { listener?.onP2PPaymentButtonClick() }
    }

    /**
     * Returns true when the back press was used to close a picker. The GIF picker is checked
     * before the emoji picker.
     */
    fun onBackPressed(): Boolean {
        return if (gifPickerView.visibility == View.VISIBLE) {
            toggleGifPicker()
            true
        } else if (emojiPickerView.visibility == View.VISIBLE) {
            hidePicker()
            true
        } else {
            false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * updateButtons runs first so the send icon and hint match the new text.
     */
    override fun afterTextChanged(editable: Editable) {
        updateButtons()

        // Only warns. This method does not shorten the text.
        if (editable.length > TextHelper.MAX_TEXT_SIZE) {
            AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.limit_reached))
                    .setMessage(context.getString(R.string.message_message_was_cut))
                    .setCancelable(false)
                    .setPositiveButton(R.string.got_it, null)
                    .show()
        }

        val user = AppSession.user
        // Link preview lookup runs only when a session user exists and that user's starter flag is
        // false.
        if (user != null && !user.starter) viewModel.fetchAttachment(editable.toString())

        // While the GIF picker is open, the text is treated as a search query, and an empty field
        // sends "" to reset the search. Otherwise a typing event is sent, but only for non-empty
        // text.
        if (gifPickerView.visibility == View.VISIBLE) {
            if (!TextUtils.isEmpty(editable)) {
                viewModel.gifSearchSubject.onNext(editable.toString())
            } else {
                viewModel.gifSearchSubject.onNext("")
            }
        } else {
            if (!TextUtils.isEmpty(editable)) {
                viewModel.meTypingSubject.onNext(null)
            }
        }
    }

    /**
     * The send button does three jobs, matching the icons set in updateButtons: close the GIF
     * picker, open the media picker when the draft is empty, or send.
     */
    private fun sendButtonClicked() {
        if (gifPickerView.visibility == View.VISIBLE) {
            toggleGifPicker()
        } else if (isEmpty) {
            selectMedia()
        } else if (!isEmpty) {
            // The field is not cleared here. syncControls clears it once the view model sets
            // resetInputText.
            viewModel.sendMessage(editText.text.toString())
        }
    }

    fun selectMedia() {
        // Blocks the picker once the attachment count reaches MEDIA_UPLOAD_LIMIT.
        if (viewModel.mediaAttachments!!.size >= Constants.MEDIA_UPLOAD_LIMIT) {
            val alertDialogFragment = AlertDialogFragment.newAlertMessage(R.string.chat_attachment_four_media_max)
            alertDialogFragment.show((context as? AppCompatActivity)?.supportFragmentManager, "alert_message")
        } else {
            listener?.showMediaPicker()
        }
    }

    /**
     * Videos are probed for a frame to get their dimensions, and any video without a frame is
     * skipped with a toast. Images get width and height adjusted for rotation. Each accepted
     * attachment is stored in the view model, added to the thumbnail strip and prefetched into
     * Fresco's bitmap cache. syncControls runs once after the loop.
     */
    fun addEntries(mediaEntries: List<MediaEntry>) {
        for (entry in mediaEntries) {
            if (entry.isVideo) {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(entry.path)
                val thumbBitmap = retriever.frameAtTime
                // Released as soon as the frame is read, before the null check, so the retriever
                // is freed on both paths.
                retriever.release()
                if (thumbBitmap != null) {
                    entry.width = thumbBitmap.width
                    entry.height = thumbBitmap.height
                } else {
                    Toast.makeText(context, R.string.chat_attachment_unsupported_media_excluded, Toast.LENGTH_SHORT).show()
                    continue
                }
            } else {
                MediaHelper.updateWidthHeightByRotationAngle(entry)
            }

            val mediaAttachment = MediaAttachment.Parser.parseMediaAttachment(entry)
            viewModel.mediaAttachments!!.add(mediaAttachment)
            mediaAttachmentsView.addAttachment(mediaAttachment)

            Fresco.getImagePipeline().prefetchToBitmapCache(MediaHelper.getImageRequestWithResize(mediaAttachment.smartMediaPath), context)
        }

        syncControls()
    }

    /**
     * With the picker open and a query typed, the first press clears the query and reloads the
     * unfiltered results. A second press, on an empty field, closes the picker and empties
     * gifList. For example, open with "cats": first press gives "" and a fresh search, second
     * press hides it. setText("") also fires afterTextChanged, which pushes "" to
     * gifSearchSubject.
     */
    fun toggleGifPicker() {
        if (gifPickerView.visibility == View.VISIBLE) {
            if (isEmpty) {
                gifPickerView.hide()
                viewModel.gifList.clear()
            } else {
                editText.setText("")
                viewModel.searchForGifs("")
            }
        } else {
            gifPickerView.show()
            viewModel.searchForGifs("")
            // The keyboard is raised so the query can be typed at once.
            showKeyboard()
        }
        updateButtons()
    }

    /**
     * @param paymentAccounts the payment accounts to attach as a payment request
     */
    fun onPaymentAttach(paymentAccounts: List<BasePaymentAccount>) {
        // Replaces any earlier selection rather than adding to it.
        viewModel.selectedPaymentAccounts!!.clear()
        viewModel.selectedPaymentAccounts!!.addAll(paymentAccounts)

        paymentRequestView.show(viewModel.selectedPaymentAccounts)
    }

    /**
     * Icon rules: GIF picker open shows close; otherwise an empty draft shows attach, an edit
     * shows done, and a new message shows send. The tint is reset to dark grey on every call and
     * turns blue only for send.
     */
    private fun updateButtons() {
        sendButton.setColorFilter(App.c(R.color.dark_grey))

        // The payment button shows only in a direct chat, with an empty draft and at least one
        // available payment service.
        val paymentAvailable = !Helper.getAvailablePaymentServicesForRegularAccount().isEmpty()
        makePaymentButton.visibility = if (isDirectChat && isEmpty && paymentAvailable) VISIBLE else GONE

        if (isEmpty) {
            if (gifPickerView.visibility == View.VISIBLE) {
                sendButton.setImageResource(R.drawable.ic_close_white_24dp)
            } else {
                sendButton.setImageResource(R.drawable.ic_attach_file)
            }
        } else {
            if (gifPickerView.visibility == View.VISIBLE) {
                sendButton.setImageResource(R.drawable.ic_close_white_24dp)
            } else {
                if (viewModel.editedMessage != null) {
                    sendButton.setImageResource(R.drawable.ic_done_white_24dp)
                } else {
                    sendButton.setImageResource(R.drawable.ic_send)
                    sendButton.setColorFilter(App.c(R.color.blue))
                }
            }
        }

        addMediaButton.visibility = if (viewModel.mediaAttachments!!.size < Constants.MEDIA_UPLOAD_LIMIT) VISIBLE else GONE
        // The host menu is rebuilt next, because it depends on this value.
        viewModel.attachMenuVisible = attachMenuVisible

        listener?.invalidateOptionsMenu()

        syncHintText()
    }

    /**
     * Pushes the view model's draft state into every child view and ends with updateButtons. Call
     * it after any change to that state.
     */
    fun syncControls() {
        if (viewModel.reply != null) {
            // The visibility check raises the keyboard only when the banner first appears, not on
            // every sync.
            if (replyView.visibility != View.VISIBLE) {
                replyView.show(viewModel.reply!!)
                showKeyboard()
            }
        } else {
            replyView.hide()
        }

        // resetInputText is a one-shot request that is cleared once it has been applied.
        if (viewModel.resetInputText) {
            gifPickerView.hide()
            editText.setText("")
            viewModel.resetInputText = false
        }

        val editedMessage = viewModel.editedMessage
        if (editedMessage != null) {
            if (messageEditView.visibility != View.VISIBLE) {
                showKeyboard()

                // Runs 450 ms later on a Handler bound to the calling thread's looper.
                // fillInputField calls syncControls again, and the banner is shown only after that
                // call returns.
                Handler().postDelayed({
                    fillInputField(editedMessage.text, editedMessage.mediaAttachments(),
                            editedMessage.getAttachment(AttachmentType.PAYMENT_REQUEST))

                    messageEditView.show(editedMessage)

                    sendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp))
                }, 450)
            }
        } else {
            messageEditView.hide()
        }

        val attachment = viewModel.attachment
        if (attachment != null) {
            if (linkPreviewAttachment.visibility != View.VISIBLE) {
                linkPreviewAttachment.show(attachment)
            }
        } else {
            linkPreviewAttachment.hide()
        }

        if (viewModel.mediaAttachments!!.isEmpty()) {
            mediaAttachmentsView.hide()
        } else {
            mediaAttachmentsView.show(viewModel.mediaAttachments)
        }

        // The current text is passed as the query that goes with the GIF list.
        gifPickerView.setGifs(viewModel.gifList, editText.text.toString())

        paymentRequestView.show(viewModel.selectedPaymentAccounts)

        updateButtons()
    }

    /**
     * In an anonymous group channel with a known membership, the placeholder carries the
     * membership's username, or "" if it has none.
     */
    private fun syncHintText() {
        if (gifPickerView.visibility == View.VISIBLE) {
            setHintText(App.s(R.string.group_search_for_gifs))
        } else {
            val abstractChannel = viewModel.abstractChannel
            val membership = viewModel.abstractMembership

            if (abstractChannel is GroupChannel && abstractChannel.isAnonymous && membership != null) {
                setHintText(App.s(R.string.group_fake_name_placeholder, membership.username ?: ""))
            } else {
                setHintText(App.s(R.string.group_message_placeholder))
            }
        }
    }

    /**
     * An empty field is held to one line with an ellipsized hint, so a long hint cannot wrap. With
     * text present, the field grows to inputMaxLines and the hint is cleared.
     */
    private fun setHintText(text: String) {
        if (editText.length() == 0) {
            editText.maxLines = 1
            editText.ellipsize = TextUtils.TruncateAt.END
            editText.hint = text
        } else {
            editText.maxLines = inputMaxLines
            editText.ellipsize = null
            editText.hint = ""
        }
    }

    /**
     * Fills the text field, the media attachments and the payment request with the given values
     */
    fun fillInputField(
            text: String? = null,
            attachmentList: List<MediaAttachment>? = null,
            paymentRequestAttachment: Attachment? = null
    ) {
        // Existing media and text are cleared first, so a restored draft never mixes with the
        // current one.
        mediaAttachmentsView.removeViews()
        viewModel.mediaAttachments!!.clear()

        editText.setText("")
        if (!text.isNullOrEmpty()) {
            // Emoji are turned into spans sized by the field's paint. The cursor is then moved to
            // the end.
            val spannableText = SpannableString(text)
            EmojiManager.replaceEmoji(spannableText, editText.paint)
            editText.setText(spannableText)
            editText.setSelection(editText.text.length)
        }

        if (attachmentList != null && !attachmentList.isEmpty()) {
            // Copied into a new list, so later removals do not change the caller's list.
            viewModel.mediaAttachments = ArrayList(attachmentList)

            for (attachment in viewModel.mediaAttachments!!) {
                mediaAttachmentsView.addAttachment(attachment)
            }
        }

        // payment request attachment
        if (paymentRequestAttachment is PaymentRequestAttachment) {
            // Only a PaymentRequestAttachment replaces the selection. null or any other type
            // leaves the current selection untouched.
            viewModel.selectedPaymentAccounts!!.clear()
            viewModel.selectedPaymentAccounts!!.addAll(paymentRequestAttachment.merchantAccounts)
            paymentRequestView.show(paymentRequestAttachment.merchantAccounts)
        }

        syncControls()
    }

    /**
     * If the picker is open, raise the keyboard, and onShowKeyboard will hide the picker. If the
     * keyboard is up, hide it, and onHideKeyboard will show the picker. If neither is up, show the
     * picker directly.
     */
    private fun toggleEmojiPicker() {
        when {
            emojiPickerView.visibility == View.VISIBLE -> {
                waitingForKeyboard = true
                showKeyboard()
            }
            keyboardVisible -> {
                waitingForKeyboard = true
                hideKeyboard()
            }
            else -> showPicker()
        }
    }

    /**
     * Hides the keyboard only while the field has focus.
     */
    private fun hideKeyboard() {
        val service = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (editText.hasFocus() && service != null) {
            service.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    /**
     * Focuses the field first so the soft input has a target.
     */
    private fun showKeyboard() {
        editText.requestFocus()
        val service = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        service?.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    private fun showPicker() {
        emojiPickerButton.setImageResource(R.drawable.ic_keyboard_white_24dp)
        // Below KitKat the switch is deferred to the next pass of the current looper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Handler().post { this@ChatEditorView.showPickerInternal() }
        } else {
            showPickerInternal()
        }
    }

    private fun hidePicker() {
        emojiPickerButton.setImageResource(R.drawable.ic_insert_emoticon_white_24dp)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Handler().post { this@ChatEditorView.hidePickerInternal() }
        } else {
            hidePickerInternal()
        }
    }

    private fun showPickerInternal() {
        // Bottom padding equal to the stored keyboard height keeps the layout at the same size,
        // and the picker fills the space the keyboard used.
        rootLayout.setPadding(0, 0, 0, AppSession.keyboardHeight)
        emojiPickerView.show()
    }

    private fun hidePickerInternal() {
        rootLayout.setPadding(0, 0, 0, 0)
        emojiPickerView.hide()
    }

    /**
     * The picker is also hidden whenever the keyboard appears while the picker is visible, even
     * without a pending toggle.
     */
    override fun onShowKeyboard(height: Int) {
        keyboardVisible = true
        if (waitingForKeyboard || emojiPickerView.visibility == View.VISIBLE) {
            hidePicker()
            waitingForKeyboard = false
        }
    }

    override fun onHideKeyboard() {
        keyboardVisible = false
        if (waitingForKeyboard) {
            showPicker()
            waitingForKeyboard = false
        }
    }

    /**
     * Saves the draft text and media under the channel id. Reply, edit and payment selection are
     * not saved. Throws if the channel id is null.
     */
    fun onDestroy() {
        val id = viewModel.abstractChannel.id!!
        val text = editText.text.toString()
        val components = viewModel.mediaAttachments
        StateKeeper.saveInputEntry(InputEntry(id, text, components))
    }

    /**
     * Restores the saved text and media for this channel, if any. viewModel must already be set.
     */
    fun onCreate() {
        val inputEntry = StateKeeper.getInputEntry(viewModel.abstractChannel.id!!)
        if (inputEntry != null) {
            fillInputField(inputEntry.text, inputEntry.components)
        }
    }
}
