/*
 * Models a user-authored chat message and the state the chat screens need around it. Text, tags,
 * attachments and the deleting membership live in a nested Data object that public properties read
 * and write through. Reaction and moderation flags are kept as nullable private Booleans, so "not
 * known yet" differs from false, and applyUpdates fills only the unknown ones. bindUpdate writes a
 * row of columns that the Cursor constructor reads back by the same names, so the two must change
 * together. The preview properties build list text and icon spans from the attachments and flags.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.text.util.Linkify
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.getBoolean
import im.grouvi.app.core.getDate
import im.grouvi.app.core.getInt
import im.grouvi.app.core.getString
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.emoji.EmojiManager
import kotlin.text.Regex
import rx.Observable
import java.util.Date

open class ContentMessage : Message {

    /**
     * Same value as the companion's TYPE constant.
     */
    override var type: String? = "UserMessage"

    /**
     * Nested copy of the replied-to message. bindUpdate stores it as JSON in reply_data and the
     * Cursor constructor parses it back.
     */
    @SerializedName("replied_message_data")
    var reply: ContentMessage? = null

    @SerializedName("forwarded_message_data")
    var forwardedMessageInfo: ForwardedMessageInfo? = null

    /**
     * Reads and writes data.tags. Assigning null stores an empty list, so the value handed to
     * bindUpdate and messageToData is a list.
     */
    var tags: List<Tag>?
        get() = data.tags
        set(value) { data.tags = value ?: ArrayList() }

    var attachments: MutableList<Attachment>
        get() = data.attachments
        set(value) {
            // The new list is stored first, so the loop below stamps the new attachments with this
            // message's uuid.
            data.attachments = value
            for (attachment in attachments) attachment.messageUuid = uuid
        }

    var editedAt: Date? = null
    /**
     * Null means not known. isLiked reports it as false, and applyUpdates fills it only while it
     * is null.
     */
    private var liked: Boolean? = null
    var likesCount: Int = 0
    private var spamReported: Boolean? = null
    var spamReportsCount: Int = 0
    var isBlocked: Boolean = false
    var isReviewed: Boolean = false
    @SerializedName("pinned") var isPinned: Boolean = false
    /**
     * Counts only while the message is pinned. isPinDismissed and bindUpdate both ignore it when
     * isPinned is false.
     */
    private var pinDismissed: Boolean? = null
    var lastSentAt: Date? = null
    /**
     * Not persisted and defaults to true, so blocked or spam-reported messages start collapsed on
     * every load until the UI clears this flag.
     */
    @Transient var isSpamCollapsed: Boolean = true
    var deletedByMembership: Membership?
        get() = data.deletedByMembership
        set(value) { data.deletedByMembership = value }
    /**
     * Read from the JSON key "membership". When it is non-null, isAnonymous is true and the name,
     * colour, ownership and unique id come from it instead of user.
     */
    @SerializedName("membership") var anonymousMember: AnonymousMember? = null
    @Transient var pendingUrl: String? = null
    /**
     * Assigning null stores an empty string. The text!! reads below rely on data.text holding a
     * value.
     */
    var text: String?
        get() = data.text
        set(value) { data.text = value ?: "" }

    var user: User? = null
        set(user) {
            // Deleted users are shown with a placeholder identity
            if (user != null && user.isDeleted) {
                // The passed User object is changed in place. Any other holder of that instance
                // sees the placeholder id, name and cleared avatar.
                user.id = Constants.DELETED_USER_ID
                user.firstName = App.s(R.string.main_contacts_contact_deleted)
                user.lastName = ""
                user.avatarThumb = null
            }
            field = user
        }

    private var disliked: Boolean? = null
    var dislikesCount: Int = 0
    private var viewed: Boolean? = null
    var viewsCount: Int = 0
    var commentsCount: Int = 0

    @Transient var highlightedText: String? = null
    /**
     * Not serialized to JSON, but bindUpdate writes its raw value and the Cursor constructor
     * restores it when that value is recognised.
     */
    @Transient var status: Status = Status.SENT
    /**
     * Character cap for the plain-text and payment-request previews.
     */
    @Transient private val PREVIEW_TEXT_MAX_LENGTH = 50
    /**
     * Cache for isMine. Nothing here clears it, so user and anonymousMember must be set before
     * isMine is first read.
     */
    @Transient private var mine: Boolean? = null

    fun mediaAttachments(): List<MediaAttachment> = attachments.filterIsInstance<MediaAttachment>()

    /**
     * Media attachments come first, then image previews, each group in list order.
     */
    fun galleryItems(): List<IMediaItem> =
            mediaAttachments() + attachments.filterIsInstance<ImagePreviewAttachment>()

    fun nonMediaAttachments(): List<Attachment> = attachments.filter { it !is MediaAttachment }

    /**
     * First attachment of the given type, or null.
     */
    fun getAttachment(type: AttachmentType) = attachments.firstOrNull { it.type == type }
    fun getPreviewAttachment(subtype: LinkPreviewType) = attachments.asSequence().firstOrNull {
        it is LinkPreviewAttachment && it.subtype == subtype
    } as? LinkPreviewAttachment

    /**
     * Takes the first link preview whose subtype is IMAGE or GIF. If that one is not an
     * ImagePreviewAttachment, the result is null even when a later preview would match.
     */
    val imagePreviewAttachment: ImagePreviewAttachment?
        get() = attachments.firstOrNull {
            it is LinkPreviewAttachment && (it.subtype == LinkPreviewType.IMAGE
                    || it.subtype == LinkPreviewType.GIF)
        } as? ImagePreviewAttachment

    /**
     * Falls back to the URL of the first IMAGE-subtype image preview when there is no media
     * thumbnail. GIF previews are skipped.
     */
    val mediaPreviewUrl: String?
        get() = mediaAttachments().firstOrNull()?.thumbUrl
                ?: attachments.mapNotNull { it as? ImagePreviewAttachment }
                        .firstOrNull { it.subtype == LinkPreviewType.IMAGE }?.url

    /**
     * Backing store for text, attachments, tags and deletedByMembership. Replacing it swaps all
     * four at once and does not restamp attachment uuids.
     */
    var data = Data()

    var messageWithArrow: Boolean = false

    constructor()

    /**
     * Deleted messages are always hidden. Another member's blocked or spam-reported message is
     * hidden while collapsed. Your own message is never hidden for spam.
     */
    val isHidden: Boolean
        get() = isDeleted || !isMine && isSpamCollapsed && (isBlocked || isSpamReported)

    /**
     * Unlike isHidden, this ignores ownership, so your own flagged message can be collapsed but
     * not hidden.
     */
    val isCollapsed: Boolean
        get() = (isBlocked || isSpamReported) && isSpamCollapsed

    val isEditable: Boolean
        get() = isMine && status.isSent && !isBlocked && forwardedMessageInfo == null

    fun addAttachment(attachment: Attachment) {
        // Stamped before the add, matching the attachments setter.
        attachment.messageUuid = uuid
        attachments.add(attachment)
    }

    val textForClipboard: String
        get() = when {
            // Priority order: message text, then the link preview URL, then the contact number,
            // else empty.
            !TextUtils.isEmpty(text) -> text!!
            getAttachment(AttachmentType.LINK_PREVIEW) != null -> {
                val linkPreview = getAttachment(AttachmentType.LINK_PREVIEW) as LinkPreviewAttachment
                linkPreview.url!!
            }
            getAttachment(AttachmentType.CONTACT) != null -> {
                val attachment = getAttachment(AttachmentType.CONTACT) as ContactAttachment
                attachment.number ?: ""
            }
            else -> ""
        }

    /**
     * The first matching case wins. For example, a deleted message with a contact attachment shows
     * deletedByText, not the contact.
     */
    override val previewText: String?
        get() = when {
            isDeleted -> deletedByText
            isBlocked || isSpamReported -> App.s(R.string.message_content_marked_as_spam)
            getPreviewAttachment(LinkPreviewType.GIF) != null -> App.s(R.string.message_preview_gif_image)
            getAttachment(AttachmentType.CONTACT) != null -> {
                val contactAttachment = getAttachment(AttachmentType.CONTACT) as ContactAttachment
                contactAttachment.name + " " + contactAttachment.number
            }
            getAttachment(AttachmentType.PAYMENT_REQUEST) != null -> {
                // Truncated the same way as plain text. For example, "pay\n\n  now" becomes "pay
                // now".
                val paymentRequestString = text!!
                // The cut to 50 characters happens before whitespace runs are collapsed, so the
                // result can be shorter than 50.
                val substringLength = if (paymentRequestString.length < PREVIEW_TEXT_MAX_LENGTH)
                    paymentRequestString.length else PREVIEW_TEXT_MAX_LENGTH
                val preview = paymentRequestString.substring(0, substringLength).replace(Regex("\\s+"), " ")
                preview
            }
            getAttachment(AttachmentType.PAYMENT) != null -> App.s(R.string.message_preview_payment)
            getAttachment(AttachmentType.USER) != null -> {
                val userAttachment = getAttachment(AttachmentType.USER) as UserAttachment
                userAttachment.user.fullName
            }
            getAttachment(AttachmentType.GROUP) != null -> {
                val groupAttachment = getAttachment(AttachmentType.GROUP) as GroupAttachment
                groupAttachment.group.name
            }
            getAttachment(AttachmentType.ARTICLE) != null -> {
                val artticleAttachment = getAttachment(AttachmentType.ARTICLE) as ArticleAttachment
                artticleAttachment.title
            }
            else -> {
                val messageText = text!!
                val substringLength = if (messageText.length < PREVIEW_TEXT_MAX_LENGTH)
                    messageText.length else PREVIEW_TEXT_MAX_LENGTH
                val preview = messageText.substring(0, substringLength).replace(Regex("\\s+"), " ")
                // A text made only of whitespace collapses to " ", which is not empty, so it skips
                // the image/video label. The label is chosen from the first media attachment
                // alone.
                if (preview.isEmpty() && hasMedia()) {
                    if (mediaAttachments().first().isImage)
                        App.s(R.string.message_preview_image)
                    else
                        App.s(R.string.message_preview_video)
                } else preview
            }
        }

    /**
     * Leading spaces reserve positions that ImageSpans replace. With both icons the prefix is "
     * ": status at [0,1), content at [3,4). With status only it is "  " with the icon at 0.
     * Otherwise it is " ", where the content icon, if any, takes index 0.
     */
    override fun getPreviewTextSpannable(statusColor: Int, iconColor: Int, textPaint: TextPaint?): Spannable {
        val contentTypeIcon = ContentType.getMessageContentType(this).contentTypeIcon
        val statusIcon = getStatusDrawable(statusColor)

        val startIndent = when {
            statusIcon != null && contentTypeIcon != null -> "    "
            statusIcon != null -> "  "
            else -> " "
        }

        val text = SpannableString(startIndent + previewText)
        // Add status icon
        if (statusIcon != null) {
            text.setSpan(
                    ImageSpan(statusIcon, DynamicDrawableSpan.ALIGN_BASELINE),
                    0, 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        // Add content type icon
        if (contentTypeIcon != null) {
            text.setSpan(
                    ImageSpan(
                            LayoutHelper.getTintedDrawable(contentTypeIcon, iconColor),
                            DynamicDrawableSpan.ALIGN_BASELINE
                    ),
                    if (statusIcon != null) { 3 } else { 0 }, // Start index
                    if (statusIcon != null) { 4 } else { 1 }, // End index
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        // Emoji spans are added after the icon spans. Theme.textPaint is used when the caller
        // passes no paint.
        EmojiManager.replaceEmoji(text, textPaint ?: Theme.textPaint)
        return text
    }

    /**
     * Only your own messages get a status icon. Sent and delivered share a check mark, pending and
     * uploading share a clock.
     */
    private fun getStatusDrawable(iconColor: Int): Drawable? {
        if (!isMine)
            return null

        return when (status) {
            Status.SENT, Status.DELIVERED -> LayoutHelper.getTintedDrawable(R.drawable.ic_done_black_14dp, iconColor)
            Status.PENDING, Status.UPLOADING -> LayoutHelper.getTintedDrawable(R.drawable.ic_access_time_black_14dp, iconColor)
            // The failed icon uses R.color.red instead of the caller's color.
            Status.FAILED -> LayoutHelper.getTintedDrawable(R.drawable.ic_error_outline_black_14dp, R.color.red)
        }
    }

    /**
     * Shows the first name only, and gives no deleted-user label. Compare username.
     */
    override val previewUserName: String
        get() = when {
            this.isAnonymous -> anonymousMember?.username ?: ""
            user?.isAnonymousSystemUser == true -> App.s(R.string.group_privacy_anonymous)
            !TextUtils.isEmpty(user?.firstName) -> user?.firstName ?: ""
            else -> ""
        }

    fun hasMedia() = mediaCount > 0
    val mediaCount: Int
        get() = mediaAttachments().size


    /**
     * Adds this class's columns after the superclass's. The tri-state flags are written as
     * nullable values, so "unknown" survives a round trip through the Cursor constructor.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)

        values.put("is_liked", liked)
        values.put("is_spam_reported", spamReported)
        // Only the role raw value is kept. The Cursor constructor rebuilds a role-only Membership
        // from it.
        values.put("deleted_message_by_role", deletedByMembership?.role?.rawValue)
        values.put("reply_data", reply?.toJsonString())
        values.put("forwarded_message_data", forwardedMessageInfo?.toJsonString())
        values.put("tags_data", tags?.toJsonString())
        // Derived from the attachments. The Cursor constructor does not read it back.
        values.put("message_count_media", mediaCount)
        values.put("text", text)
        values.put("liked_count", likesCount)
        values.put("spam_reported_count", spamReportsCount)
        values.put("blocked", isBlocked)
        values.put("reviewed", isReviewed)
        values.put("pinned", isPinned)
        // Written as null when not pinned, so a message pinned again after a reload starts
        // undismissed.
        values.put("pin_dismissed", if (isPinned) { pinDismissed } else { null })
        values.put("message_deleted", isDeleted)
        values.put("status", status.rawValue)
        // Dates are stored as epoch milliseconds from Date.time.
        values.put("last_sent_at", if(lastSentAt != null) { lastSentAt!!.time } else null)
        values.put("edited_at", if(editedAt != null) { editedAt!!.time } else null)
        // A deleted user's fields have already been replaced by the user setter, so the
        // placeholder values are what get stored here.
        values.put("message_user_id", user?.id)
        values.put("message_user_first_name", user?.firstName)
        values.put("message_user_last_name", user?.lastName)
        values.put("message_user_avatar", user?.avatarThumb)
        values.put("user_deleted", user?.isDeleted)
        values.put("anonymous_member", anonymousMember?.toJsonString())
        values.put("is_disliked", disliked)
        values.put("dislikes_count", dislikesCount)
        values.put("is_viewed", viewed)
        values.put("views_count", viewsCount)
        values.put("comments_count", commentsCount)
    }

    /**
     * Computed once, then cached in mine. An anonymous member with a positive id is compared to
     * the membership for this channel. Otherwise the session user's id is compared with user's id,
     * and a missing session or missing user gives false.
     */
    override val isMine: Boolean
        get() {
            if (mine == null) {
                if ((anonymousMember?.id ?: 0L) > 0L) {
                    mine = anonymousMember?.id == AppSession.getMembershipIdByChannelId(channelId)
                } else {
                    val appUser = AppSession.user
                    mine = if (appUser != null && user != null) {
                        val userId = user!!.id
                        AppSession.user?.id == userId
                    } else false
                }
            }
            return mine!!
        }

    /**
     * Payload fields that the outer properties delegate to. Tags and attachments start as empty
     * lists.
     */
    class Data {
        var text = ""
        var attachments: MutableList<Attachment> = ArrayList()
        var tags: List<Tag> = ArrayList()

        @SerializedName("deleted_by_membership")
        var deletedByMembership: Membership? = null
    }

    /**
     * Each column is applied only when non-null, so missing values keep the field defaults. A JSON
     * column that fails to parse is logged and leaves its field at the default.
     */
    constructor(cursor: Cursor) : super(cursor) {

        if (cursor.getString("reply_data") != null) {
            try {
                reply = GsonFactory.gson.fromJson(cursor.getString("reply_data"), object : TypeToken<ContentMessage>() {

                }.type)
            } catch (ignored: JsonParseException) {
                ignored.printStackTrace()
            }

        }

        if (cursor.getString("forwarded_message_data") != null) {
            try {
                forwardedMessageInfo = GsonFactory.gson.fromJson(cursor.getString("forwarded_message_data"), object : TypeToken<ForwardedMessageInfo>() {

                }.type)
            } catch (ignored: JsonParseException) {
                ignored.printStackTrace()
            }

        }

        if (cursor.getString("tags_data") != null) {
            try {
                // Assigned through the tags setter, so a stored JSON null becomes an empty list.
                tags = GsonFactory.gson.fromJson(cursor.getString("tags_data"), object : TypeToken<MutableList<Tag>>() {

                }.type)
            } catch (ignored: JsonParseException) {
                ignored.printStackTrace()
            }

        }

        if (cursor.getString("text") != null) {
            text = cursor.getString("text")
        }

        if (cursor.getBoolean("is_liked") != null) {
            liked = cursor.getBoolean("is_liked")
        }

        if (cursor.getInt("liked_count") != null) {
            likesCount = cursor.getInt("liked_count")!!
        }

        if (cursor.getBoolean("is_spam_reported") != null) {
            spamReported = cursor.getBoolean("is_spam_reported")
        }

        if (cursor.getInt("spam_reported_count") != null) {
            spamReportsCount = cursor.getInt("spam_reported_count")!!
        }

        if (cursor.getBoolean("blocked") != null) {
            isBlocked = cursor.getBoolean("blocked")!!
        }

        if (cursor.getBoolean("reviewed") != null) {
            isReviewed = cursor.getBoolean("reviewed")!!
        }

        if (cursor.getBoolean("pinned") != null) {
            isPinned = cursor.getBoolean("pinned")!!
        }

        if (cursor.getBoolean("pin_dismissed") != null) {
            pinDismissed = cursor.getBoolean("pin_dismissed")
        }

        if (cursor.getBoolean("message_deleted") != null) {
            isDeleted = cursor.getBoolean("message_deleted")!!
        }

        if (cursor.getDate("edited_at") != null) {
            editedAt = cursor.getDate("edited_at")
        }

        if (cursor.getString("status") != null) {
            // An unrecognised raw value leaves status at its default, SENT.
            val statusFromDb = Status.fromRawValue(cursor.getString("status")!!)
            if (statusFromDb != null) {
                status = statusFromDb
            }
        }

        if (cursor.getDate("last_sent_at") != null) {
            lastSentAt = cursor.getDate("last_sent_at")
        }

        if (cursor.getString("anonymous_member") != null) {
            try {
                anonymousMember = GsonFactory.gson.fromJson(cursor.getString("anonymous_member"), object : TypeToken<AnonymousMember>() {}.type)
            } catch (ignored: JsonParseException) {
                ignored.printStackTrace()
            }
        }

        if (cursor.getString("message_user_first_name") != null) {
            // A user is rebuilt only when a first name is stored. A row with an id but no first
            // name yields no user.
            val userTmp = User()

            if (cursor.getInt("message_user_id") != null) {
                userTmp.id = cursor.getInt("message_user_id")!!.toLong()
            }

            if (cursor.getString("message_user_first_name") != null) {
                userTmp.firstName = cursor.getString("message_user_first_name")!!
            }

            if (cursor.getString("message_user_last_name") != null) {
                userTmp.lastName = cursor.getString("message_user_last_name")!!
            }

            if (cursor.getString("message_user_avatar") != null) {
                userTmp.avatarThumb = cursor.getString("message_user_avatar")
            }

            if (cursor.getBoolean("user_deleted") != null) {
                userTmp.isDeleted = cursor.getBoolean("user_deleted")!!
            }

            // Assigned through the setter, so a row with user_deleted set is re-masked on load.
            user = userTmp
        }


        // Only the role is persisted, so the rebuilt Membership carries just the role. An
        // unrecognised value maps to NO_ROLE. Any stored role makes deletedByText report
        // deletion by an admin.
        if (cursor.getString("deleted_message_by_role") != null) {
            val membershipTmp = Membership()
            val deletedByRole = cursor.getString("deleted_message_by_role")
            if (deletedByRole != null) {
                val role = MembershipRole.fromRawValue(deletedByRole)
                membershipTmp.role = role ?: MembershipRole.NO_ROLE
            }
            deletedByMembership = membershipTmp
        }

        if (cursor.getBoolean("is_disliked") != null) {
            disliked = cursor.getBoolean("is_disliked")
        }
        if (cursor.getInt("dislikes_count") != null) {
            dislikesCount = cursor.getInt("dislikes_count")!!
        }
        if (cursor.getBoolean("is_viewed") != null) {
            viewed = cursor.getBoolean("is_viewed")
        }
        if (cursor.getInt("views_count") != null) {
            viewsCount = cursor.getInt("views_count")!!
        }
        if (cursor.getInt("comments_count") != null) {
            commentsCount = cursor.getInt("comments_count")!!
        }
    }

    /**
     * Each public flag reads null as false. Setting one stores a definite value, which
     * applyUpdates will no longer overwrite.
     */
    var isLiked: Boolean
        get() = liked ?: false
        set(value) {
            liked = value
        }

    var isSpamReported: Boolean
        get() = spamReported ?: false
        set(value) {
            spamReported = value
        }

    /**
     * True only while pinned and explicitly dismissed.
     */
    val isPinDismissed: Boolean
        get() = (isPinned && (pinDismissed ?: false))

    var isDisliked: Boolean
        get() = disliked ?: false
        set(value) {
            disliked = value
        }

    var isViewed: Boolean
        get() = viewed ?: false
        set(value) {
            viewed = value
        }

    /**
     * Work runs on subscription and emits one value, then completes. A single line break between
     * two non-space characters becomes a blank line. For example, "one \n two" becomes
     * "one\n\ntwo", and "a\n\n\nb" becomes "a\n\nb". Web URLs are linkified before emoji are
     * replaced.
     */
    fun getReaderText(emojiPaint: Paint): Observable<SpannableString> {
        return Observable.create { subscriber ->
            val string = text!!
            val withDoubleLineBreaks = string.replace(Regex("([^\\s])(\\s*)\n(\\s*)([^\\s])"), "$1\n\n$4")
            val ss = SpannableString(withDoubleLineBreaks)
            Linkify.addLinks(ss, Linkify.WEB_URLS)
            EmojiManager.replaceEmoji(ss, emojiPaint)
            subscriber.onNext(ss)
            subscriber.onCompleted()
        }
    }

    /**
     * Any stored deleting membership, whatever its role, selects the "deleted by admin" text.
     */
    val deletedByText: String
        get() = if (deletedByMembership != null) {
            App.s(R.string.message_deleted_by_admin)
        } else {
            App.s(R.string.message_content_deleted_message)
        }

    /**
     * Unlike previewUserName, this uses the full name and shows a deleted-user label when the user
     * is deleted.
     */
    val username: String
        get() = when {
            this.isAnonymous -> anonymousMember?.username ?: ""
            user?.isAnonymousSystemUser == true -> App.s(R.string.group_privacy_anonymous)
            user != null -> when (user!!.isDeleted) {
                true -> App.s(R.string.message_preview_deleted_user)
                false -> user!!.fullName ?: ""
            }
            else -> ""
        }

    /**
     * A non-anonymous message must have a user, or the !! throws.
     */
    fun getShortUsername(): String {
        return if (this.isAnonymous) {
            anonymousMember?.username ?: ""
        } else {
            if (user!!.isAnonymousSystemUser) {
                App.s(R.string.group_privacy_anonymous)
            } else {
                user!!.shortName
            }
        }
    }

    /**
     * The anonymous colour comes from the member id, or 0 when the id is null. Otherwise a user is
     * required.
     */
    val usernameColor: Int
        get() = if (this.isAnonymous) {
            ColorHelper.colorForId(anonymousMember?.id ?: 0L)
        } else {
            user!!.color
        }

    val isAnonymous: Boolean
        get() = anonymousMember != null


    /**
     * True when the message is pinned or has any likes or spam reports.
     */
    val isMergeRequired: Boolean
        get() = isPinned || likesCount > 0 || spamReportsCount > 0

    /**
     * Builds the outgoing payload. Text goes in whenever it is non-null, even when empty. Tags go
     * in as field maps, even as an empty list. Attachments go in only when non-empty and after
     * Attachment.getFilteredAttachments. pending_url goes in only when set.
     */
    fun messageToData(): Map<String, Any> {
        val data = HashMap<String, Any>()
        this.text?.let { data["text"] = it }
        this.tags?.let { tags ->
            data["tags"] = tags.map { it.fieldsMap }
        }
        if (attachments.isNotEmpty()) {
            data["attachments"] = Attachment.getFilteredAttachments(attachments)
        }
        pendingUrl?.let { data["pending_url"] = it }
        return data
    }

    /**
     * Returns the anonymous member id or the user id, and 0 when neither is known.
     */
    fun getUserUniqueId(): Long {
        return if (isAnonymous) {
            anonymousMember?.id ?: 0L
        } else {
            user?.id?.toLong() ?: 0L
        }
    }

    val firstShareableAttachment: Attachment?
        get() = attachments.firstOrNull { it.shareable }

    /**
     * Fills only unknown local flags from another copy. For example, local liked null with
     * incoming true gives true, but local false stays false. Counts are left unchanged.
     */
    fun applyUpdates(fromMessage: ContentMessage) {
        if (liked == null) {
            liked = fromMessage.liked
        }
        if (spamReported == null) {
            spamReported = fromMessage.spamReported
        }
        if (pinDismissed == null) {
            pinDismissed = fromMessage.pinDismissed
        }
    }

    companion object {
        /**
         * Matches the default value of type.
         */
        const val TYPE = "UserMessage"
    }

}
