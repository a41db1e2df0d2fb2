/*
 * Builds and caches everything needed to draw one content message bubble: its width, the Android
 * StaticLayouts for its text, username, time, reply, forward and counter labels, the status icon
 * and the per-attachment caches. Most values are computed lazily on first access and kept in
 * nullable fields, and setCachedFields, run from init, fills them eagerly in a fixed order. Width
 * is the hub: getWidthByMedia and getContentWidth decide the bubble's width, and getTextLayout,
 * the reply, forward and read-more layouts and the attachment caches are sized from it. Long text
 * is cropped by getCroppedText, which feeds isTooLong, the bubble spannable and the read-more
 * decisions.
 */
package im.grouvi.app.entity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Log

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.emoji.EmojiManager

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

/**
 * The cast below requires the message to be a non-null ContentMessage; any other value makes
 * construction throw.
 */
class ContentMessageCache(message: Message?) : MessageCache(message) {
  private val localTag: String = ContentMessageCache::class.java.simpleName

  val contentMessage: ContentMessage = message as ContentMessage

  /**
   * Memoized results use null or 0 as the "not computed yet" marker, so each getter computes once
   * and later calls return the stored value.
   */
  private var _width: Int? = null
  private var _widthByMedia: Int? = null
  private var textLayout: StaticLayout? = null
  private var widthByText = 0
  private var readMoreTextLayout: StaticLayout? = null
  private var readMoreLayoutWidth: Int? = null
  private var croppedText: String? = null
  private var bubbleSpannable: SpannableString? = null
  private var monthStamp = 0
  private var usernameLayout: StaticLayout? = null
  private var componentUsernameLayout: StaticLayout? = null
  var scaledWidth = 0
  var scaledHeight = 0
  private var forwardLayout: StaticLayout? = null
  private var forwardFromLayout: StaticLayout? = null
  /**
   * Nullable Boolean so that false can be cached separately from "not decided yet".
   */
  private var usernameOnMedia: Boolean? = null
  private var usernameBackground: Drawable? = null
  private var replyUsernameLayout: StaticLayout? = null
  private var replyTextLayout: StaticLayout? = null
  var hasRtl = false
  private var bottomWidthWithTime = 0
  private var bottomTimeIsInline: Boolean? = null
  private var bottomTimeLayout: StaticLayout? = null
  private var bottomTimeStatusIcon: Drawable? = null
  private var likesCountTextLayout: StaticLayout? = null
  private var spamsCountTextLayout: StaticLayout? = null
  private var avatarLettersStaticLayout: StaticLayout? = null
  /**
   * Keyed by each attachment's hashCode and built in one pass on first use.
   */
  private var attachmentsCache: MutableMap<Int?, AttachmentCache?>? = null
  /**
   * Texts longer than MAX_LENGTH are cut to CUT_LENGTH characters, and texts with more than
   * MAX_LINES lines are cut to CUT_LINES lines.
   */
  private val CHAT_MESSAGE_CUT_LENGTH = 250
  private val CHAT_MESSAGE_MAX_LENGTH = 350
  private val CHAT_MESSAGE_MAX_LINES = 14
  private val CHAT_MESSAGE_CUT_LINES = 12

  /**
   * Runs after every property initializer above, so the constants and caches exist before the
   * eager computation starts.
   */
  init {
    setCachedFields()
  }

  /**
   * Picks the width in priority order: media width when the message is not collapsed, else the
   * widest of text, inline time, username (for others' messages) and read-more label, else the
   * plain content width.
   */
  fun getWidth(): Int {
    if (_width == null) {
      if (!contentMessage.isCollapsed && getWidthByMedia() > 0) {
        _width = getWidthByMedia()
      } else if (getTextLayout() != null && widthByText > 0) {
        // The getTextLayout() call in the condition fills widthByText as a side effect, which is
        // why it is checked before widthByText.
        _width = getTextWidthWithPadding()
        if (getBottomTimeIsInline()) {
          _width = max(_width!!, getBottomTimeWidthWithPadding())
        }
        if (!contentMessage.isMine) {
          _width = max(_width!!, getUsernameWidthWithPadding())
        }
        if (isTooLong() && getReadMoreWidth() != null) {
          _width = max(_width!!, getReadMoreWidth()!!)
        }
      } else {
        _width = getContentWidth()
      }
    }
    return _width!!
  }

  /**
   * Starts from Theme.CONTENT_WIDTH and reserves room for the spam marker, or for the arrow icon
   * and its margin when a message with an arrow shows likes or spam counts.
   */
  private fun getContentWidth(): Int {
    return if (contentMessage.isBlocked || contentMessage.isSpamReported) {
      Theme.CONTENT_WIDTH - Theme.SPAM_WIDTH
    } else if (contentMessage.messageWithArrow
        && (contentMessage.likesCount > 0 || contentMessage.spamReportsCount > 0)) {
      (Theme.CONTENT_WIDTH
          - (Theme.FILTERED_MESSAGE_ARROW_RIGHT?.intrinsicWidth ?: 0)
          - Theme.FILTERED_MESSAGE_ARROW_ICON_MARGIN_RIGHT)
    } else {
      Theme.CONTENT_WIDTH
    }
  }

  /**
   * Narrows the bubble for portrait images. With a CONTENT_WIDTH of 260, a portrait image with
   * caption or link attachments gives 260 / 1.3 = 200, and a bare portrait image gives 152;
   * landscape or square images keep 260.
   */
  private fun getMaxWidthByRatio(): Int {
    var width = 0
    var height = 0
    // A single media attachment sizes by its own dimensions; otherwise a link preview image is
    // used, and missing sizes count as 0, which falls through to the full width.
    if (contentMessage.mediaCount == 1 && !contentMessage.mediaAttachments().isEmpty()) {
      width = contentMessage.mediaAttachments().first().width!!
      height = contentMessage.mediaAttachments().first().height!!
    } else if (!contentMessage.nonMediaAttachments().isEmpty()) {
      width = contentMessage.imagePreviewAttachment?.width ?: 0
      height = contentMessage.imagePreviewAttachment?.height ?: 0
    }
    if (width < height) {
      val text = contentMessage.text
      return if (text != null && text.length > 0 || !contentMessage.nonMediaAttachments().isEmpty()) {
        (getContentWidth() / 1.3).toInt()
      } else {
        (getContentWidth() / 1.7).toInt()
      }
    }
    return getContentWidth()
  }

  /**
   * Returns 0 for text-only messages, and callers treat 0 as "size by text instead".
   */
  private fun getWidthByMedia(): Int {
    if (_widthByMedia == null) {
      // One media item or a link preview image is sized by aspect ratio; several media items, or
      // non-media attachments without a preview image, take the full content width.
      _widthByMedia = if (contentMessage.mediaCount == 1 //контент - медиа
          || contentMessage.imagePreviewAttachment != null //контент - ссылка
      ) {
        getMaxWidthByRatio()
      } else if (contentMessage.mediaCount > 1 //контент - несколько медиа
          || contentMessage.nonMediaAttachments().isNotEmpty()
          && contentMessage.imagePreviewAttachment == null) {
        getContentWidth()
      } else //контент - текст
      {
        0
      }
    }
    return _widthByMedia!!
  }

  private fun getTextWidthWithPadding(): Int {
    return widthByText + Theme.MARGIN_TEXT_SIDE * 2
  }

  /**
   * Lays the bubble text out at the available width minus side margins, then measures the widest
   * line to set widthByText and detect right-to-left text.
   */
  fun getTextLayout(): StaticLayout? {
    if (textLayout == null) {
      val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
      textPaint.linkColor = App.c(R.color.link_blue_color)
      textPaint.textSize = LayoutHelper.sp(16f)
      textPaint.color = (if (contentMessage.isHidden) Theme.COLOR_TEXT_HIDDEN else Theme.COLOR_TEXT)
      val textWidth = (if (!contentMessage.isCollapsed && getWidthByMedia() > 0) {
        getWidthByMedia()
      } else {
        getContentWidth()
      }) - Theme.MARGIN_TEXT_SIDE * 2
      textLayout = StaticLayout(getBubbleSpannable(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 8f, false)
      val lineCount = textLayout!!.lineCount
      var width = 0
      for (j in 0 until lineCount) {
        width = max(width, textLayout!!.getLineWidth(j).toInt())
        if (textLayout!!.isRtlCharAt(textLayout!!.getLineStart(j))) {
          hasRtl = true
        }
      }
      // The measured width is clamped so a bubble never exceeds the content width.
      widthByText = if (width > getContentWidth()) getContentWidth() else width
      if (hasRtl) { // так как когда есть RTL в StaticLayout указана ширина, превышающая max возможную. В итоге RTL текст уезжает.
// теоретически можно посчитать на сколько она превышает макс возможную и вычислить на сколько нужно сдвинуть контент,
// но проще создать новый StaticLayout с нужной шириной
        textLayout = StaticLayout(getBubbleSpannable(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
      }
    }
    return textLayout
  }

  private fun getBottomTimeWidthWithPadding(): Int {
    return bottomWidthWithTime + Theme.MARGIN_TEXT_SIDE * 2
  }

  /**
   * Decides whether the time fits at the end of the last text line. It reads the textLayout field
   * directly, so if called before the text layout exists it caches false.
   */
  private fun getBottomTimeIsInline(): Boolean {
    if (bottomTimeIsInline == null) {
      bottomTimeIsInline = false
      // The time's width is its text width plus the right margin, and for own messages also the
      // status icon and its left margin.
      var timeWidth = getBottomTimeLayout()?.getLineWidth(0)?.toInt()?.plus(Theme.MARGIN_TIME_RIGHT)
      if (contentMessage.isMine && timeWidth != null && getBottomTimeStatusIcon() != null) {
        timeWidth += (getBottomTimeStatusIcon()?.intrinsicWidth ?: 0) + Theme.MARGIN_DELIVERED_LEFT
      }
      if (textLayout != null && timeWidth != null) {
        val availableWidth = if (getWidthByMedia() > 0) {
          getWidthByMedia()
        } else {
          getContentWidth()
        }
        val lastLineWidth = textLayout!!.getLineWidth(getTextLayout()!!.lineCount - 1) + timeWidth + Theme.MARGIN_EXTRA_BETWEEN_TEXT_TIME
        if (contentMessage.nonMediaAttachments().isEmpty() && contentMessage.text?.isNotEmpty() == true && lastLineWidth < availableWidth) {
          bottomWidthWithTime = lastLineWidth.toInt()
          bottomTimeIsInline = true
        } else if (contentMessage.isHidden) {
          bottomWidthWithTime = lastLineWidth.toInt()
          bottomTimeIsInline = true
        } else {
          bottomTimeIsInline = false
        }
      }
    }
    return bottomTimeIsInline!!
  }

  /**
   * Sent messages use their serial; unsent ones fall back to the upper 64 bits of their UUID, and
   * UUID.fromString throws if the stored string is not a valid UUID.
   */
  override fun getItemId(): Long {
    var itemId: Long
    if (contentMessage.status.isSent) {
      itemId = contentMessage.serial
    } else {
      itemId = UUID.fromString(contentMessage.uuid!!).mostSignificantBits
    }
    return itemId
  }

  /**
   * An edited message that is not deleted shows the edit time through the "edited" string;
   * otherwise the creation time is shown.
   */
  private fun getFormattedTime(): String? {
    return if (!contentMessage.isDeleted && contentMessage.editedAt != null) {
      App.s(R.string.message_edited_time, DateHelper.getFormattedTime(contentMessage.editedAt!!))
    } else {
      DateHelper.getFormattedTime(contentMessage.createdAt!!)
    }
  }

  override fun getViewType(): Int = 1

  /**
   * Order matters: getWidth comes first because most layouts below are sized from it, and
   * getComponentUsernameLayout must run before getUsernameBackground, which reads that layout's
   * field directly.
   */
  override fun setCachedFields() {
    super.setCachedFields()
    getWidth()
    isUsernameOnMedia()
    getUsernameLayout()
    getTextLayout()
    getReadMoreText()
    getLikesCountText()
    getSpamsCountText()
    getBottomTimeLayout()
    getBottomTimeStatusIcon()
    getAvatarLettersLayout()
    if (usernameOnMedia == true) {
      getComponentUsernameLayout()
      getUsernameBackground()
    }
    if (contentMessage.reply != null) {
      getReplyUsernameLayout()
      getReplyTextLayout()
    }
    if (contentMessage.forwardedMessageInfo != null) {
      getForwardTextLayout()
      getForwardFromTextLayout()
    }
    if (!contentMessage.nonMediaAttachments().isEmpty() && contentMessage.imagePreviewAttachment != null) {
      setScaledValuesForImageLinkPreview()
    }
    // Touching one attachment builds the whole attachment map, so this loop mainly forces that
    // build.
    for (attachment in contentMessage.attachments!!) {
      getAttachmentCache(attachment.hashCode())
    }
  }

  /**
   * Returns null for a hash code not in the map; attachments sharing a hash code keep only the
   * last one.
   */
  fun getAttachmentCache(contentHashcode: Int): AttachmentCache? {
    if (attachmentsCache == null) {
      attachmentsCache = HashMap()
      for (i in contentMessage.attachments!!.indices) {
        attachmentsCache?.put(contentMessage.attachments!![i].hashCode(), AttachmentCache(contentMessage.attachments!![i], getWidth()))
      }
    }
    return attachmentsCache?.get(contentHashcode)
  }

  /**
   * Adds the side margins on both sides to the username's first-line width, and a missing layout
   * counts as 0.
   */
  fun getUsernameWidthWithPadding(): Int {
    return (getUsernameLayout()?.getLineWidth(0)?.toInt() ?: 0) + Theme.MARGIN_USERNAME_SIDE * 2
  }

  /**
   * Sized from the same base width as the text, less the username margins on both sides.
   */
  fun getUsernameLayout(): StaticLayout? {
    if (usernameLayout == null) {
      val adjustedWidth = (if (!contentMessage.isCollapsed && getWidthByMedia() > 0) {
        getWidthByMedia()
      } else {
        getContentWidth()
      }) - Theme.MARGIN_USERNAME_SIDE * 2
      val usernamePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
      usernamePaint.textSize = LayoutHelper.sp(13f)
      usernamePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      usernamePaint.color = contentMessage.usernameColor
      usernameLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(contentMessage.username), usernamePaint, adjustedWidth, 1)
    }
    return usernameLayout
  }

  /**
   * Measures the read-more label's first line and adds its side margins on both sides, so getWidth
   * can keep the bubble wide enough for it.
   */
  private fun getReadMoreWidth(): Int? {
    if (readMoreLayoutWidth == null) {
      val usernamePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
      usernamePaint.textSize = LayoutHelper.sp(15f)
      usernamePaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
      readMoreLayoutWidth = StaticLayout(App.s(R.string.message_read_more), usernamePaint, getContentWidth(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false).getLineWidth(0).toInt() + Theme.READMORE_SIDE_MARGIN * 2
    }
    return readMoreLayoutWidth
  }

  /**
   * 0 marks "not computed", so a month stamp of 0 would be recomputed on every call.
   */
  fun getMonthStamp(): Int {
    if (monthStamp == 0) {
      monthStamp = DateHelper.getMonthStamp(contentMessage.createdAt!!)
    }
    return monthStamp
  }

  /**
   * Returns an empty string when no cropping is needed, and isTooLong relies on that.
   */
  private fun getCroppedText(): String {
    if (croppedText == null) {
      croppedText = ""
      // Example: a 400-character text exceeds 350, so it is cut to its first 250 characters.
      if ((contentMessage.text?.length ?: 0) > CHAT_MESSAGE_MAX_LENGTH) {
        croppedText = contentMessage.text
        croppedText = croppedText?.substring(0, CHAT_MESSAGE_CUT_LENGTH)
      }
      // The line check runs on the already cropped text when there is one, else on the full text,
      // so a 300-character text with 20 lines is cut to 12 lines.
      val messageForLinesCount = if (TextUtils.isEmpty(croppedText)) {
        contentMessage.text ?: ""
      } else {
        croppedText!!
      }
      if (TextHelper.linesCount(messageForLinesCount) > CHAT_MESSAGE_MAX_LINES) {
        croppedText = TextHelper.substringWithLines(messageForLinesCount, CHAT_MESSAGE_CUT_LINES)
      }
    }
    return croppedText!!
  }

  /**
   * Cached spannable built with the shared Theme.textPaint for emoji sizing; makeBubbleSpannable
   * can be called directly with another paint.
   */
  fun getBubbleSpannable(): SpannableString? {
    if (bubbleSpannable == null) {
      bubbleSpannable = makeBubbleSpannable(Theme.textPaint)
    }
    return bubbleSpannable
  }

  /**
   * Deleted messages show their deletion text and collapsed spam from others shows the spam
   * notice; only the normal branch gets links, emoji and highlighting.
   */
  fun makeBubbleSpannable(emojiPaint: Paint): SpannableString {
    val text: SpannableString
    text = if (contentMessage.isDeleted) {
      SpannableString(contentMessage.deletedByText)
    } else if (!contentMessage.isMine && (contentMessage.isBlocked || contentMessage.isSpamReported) && contentMessage.isSpamCollapsed) {
      SpannableString(App.s(R.string.message_content_marked_as_spam))
    } else {
      // Long texts are shown in their cropped form, so tag ranges and highlights are matched
      // against that shorter text.
      val croppedText = if (isTooLong()) {
        getCroppedText()
      } else {
        contentMessage.text ?: ""
      }
      val tags: List<Tag>? = contentMessage.tags
      val spannableString = SpannableString(croppedText)
      if (tags != null && !tags.isEmpty()) {
        val filteredTags: MutableList<Tag> = ArrayList()
        for (i in tags.indices) {
          // Tags whose end falls past the end of the possibly cropped text are dropped, so
          // cropping never leaves a link pointing outside the string.
          if (tags[i]!!.location + tags[i]!!.length <= spannableString.length) {
            filteredTags.add(tags[i]!!)
          }
        }
        for (i in filteredTags.indices) {
          // Any other bad range, such as a negative location, makes setSpan throw; that tag is
          // logged and skipped while the rest are still applied.
          try {
            spannableString.setSpan(URLSpan(filteredTags[i].value), filteredTags[i].location, filteredTags[i].location + filteredTags[i].length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          } catch (e: Exception) {
            Log.e(localTag, "Incorrect tag: " + filteredTags[i].value + " e: ", e)
          }
        }
      }
      EmojiManager.replaceEmoji(spannableString, emojiPaint)
      if (croppedText != null && !TextUtils.isEmpty(contentMessage.highlightedText)) {
        // Case-insensitive search for the first match. With text "Hello World" and highlight
        // "world", spanFrom is 6 and spanTo is 11; a missing match gives -1 and no span.
        val spanFrom = croppedText.lowercase(Locale.getDefault()).indexOf(contentMessage.highlightedText!!.lowercase(Locale.getDefault()))
        val spanTo = spanFrom + contentMessage.highlightedText!!.length
        if (spanFrom >= 0 && spannableString.length >= spanTo) spannableString.setSpan(BackgroundColorSpan(App.c(R.color.link_highlight_background)), spanFrom, spanTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      spannableString
    }
    return text
  }

  /**
   * A message is too long only when cropping produced text and it has no article attachment.
   */
  fun isTooLong(): Boolean {
    //текст не укорачивается со статьей
    return (contentMessage.getAttachment(AttachmentType.ARTICLE) == null
        && !TextUtils.isEmpty(getCroppedText()))
  }

  /**
   * True when the time sits on its own row under uncropped text, or when cropped text is followed
   * by non-media attachments.
   */
  val shouldIncrementBottomSubviewHeight: Boolean
    get() = (!getBottomTimeIsInline() && !isTooLong()
        || (isTooLong() && contentMessage.nonMediaAttachments().isNotEmpty()))

  /**
   * The username is drawn over the media only when there is media and neither a reply nor a
   * forward header above it.
   */
  fun isUsernameOnMedia(): Boolean {
    if (usernameOnMedia == null) {
      usernameOnMedia = contentMessage.mediaCount > 0 && contentMessage.reply == null && contentMessage.forwardedMessageInfo == null
    }
    return usernameOnMedia ?: false
  }

  /**
   * Smaller white label for drawing over media, narrowed by padding on both sides and the left
   * offset on the media.
   */
  fun getComponentUsernameLayout(): StaticLayout? {
    if (componentUsernameLayout == null) {
      val adjustedWidth = (if (!contentMessage.isCollapsed && getWidthByMedia() > 0) {
        getWidthByMedia()
      } else {
        getContentWidth()
      }) - (Theme.PADDING_USERNAME_SIDE * 2 + Theme.LEFT_MARGIN_USERNAME_ON_MEDIA)
      val usernamePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
      usernamePaint.textSize = LayoutHelper.sp(12f)
      usernamePaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
      usernamePaint.color = Color.WHITE
      componentUsernameLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(contentMessage.username), usernamePaint, adjustedWidth, 1)
    }
    return componentUsernameLayout
  }

  /**
   * Bounds extend the measured label by the padding on every side, so the drawable sits around
   * text drawn at the origin.
   */
  fun getUsernameBackground(): Drawable? {
    if (usernameBackground == null) {
      val width =
          componentUsernameLayout?.getLineWidth(0)?.toInt() ?: 0
      val height =
          componentUsernameLayout?.height ?: 0
      usernameBackground = App.d(R.drawable.rounded_corner_bg)
      usernameBackground?.setBounds(
          -Theme.PADDING_USERNAME_SIDE,
          -Theme.PADDING_USERNAME_VERTICAL,
          width + Theme.PADDING_USERNAME_SIDE,
          height + Theme.PADDING_USERNAME_VERTICAL
      )
    }
    return usernameBackground
  }

  /**
   * True only for exactly one attachment that is media and a text that is non-null and empty; a
   * null text gives false.
   */
  fun singleMediaMessage(): Boolean {
    return (contentMessage.attachments.size == 1 && contentMessage.mediaAttachments().size == 1 && contentMessage.text?.isEmpty() == true)
  }

  /**
   * White time is used over a lone media item; otherwise the colour follows the hidden state, then
   * the direction of the message.
   */
  fun getBottomTimeLayout(): StaticLayout? {
    if (bottomTimeLayout == null) {
      val timePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
      timePaint.textSize = LayoutHelper.sp(11f)
      timePaint.color = if (singleMediaMessage()) Theme.COLOR_WHITE else if (contentMessage.isHidden) Theme.COLOR_TEXT_HIDDEN else if (contentMessage.isMine) Theme.COLOR_TIME_OUT else Theme.COLOR_TIME_IN
      bottomTimeLayout = LayoutHelper.generateStaticLayout(getFormattedTime(), timePaint, getContentWidth(), 1)
    }
    return bottomTimeLayout
  }

  /**
   * Only own messages get an icon, chosen as delivered, then sent, then pending, with white
   * variants over a lone media item.
   */
  fun getBottomTimeStatusIcon(): Drawable? {
    if (bottomTimeStatusIcon == null && contentMessage.isMine) {
      if (contentMessage.status.isDelivered) {
        bottomTimeStatusIcon = if (singleMediaMessage()) Theme.DELIVERED_ICON_WHITE else Theme.DELIVERED_ICON
      } else if (contentMessage.status.isSent) {
        bottomTimeStatusIcon = if (contentMessage.isHidden) Theme.SENT_ICON_HIDDEN else if (singleMediaMessage()) Theme.SENT_ICON_WHITE else Theme.SENT_ICON
      } else {
        bottomTimeStatusIcon = if (singleMediaMessage()) Theme.PENDING_ICON_WHITE else Theme.PENDING_ICON
      }
      // The icon is sized as a square matching the time text's height.
      bottomTimeStatusIcon?.setBounds(0, 0, getBottomTimeLayout()!!.height, getBottomTimeLayout()!!.height)
    }
    return bottomTimeStatusIcon
  }

  /**
   * Adds the media preview and its text margin when the reply has a preview, plus box margin and
   * padding on both sides.
   */
  private val replyTotalMargin: Int
    get() {
      var margin = 0
      if (contentMessage.reply?.mediaPreviewUrl != null) {
        margin += Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TEXT_LEFT
      }
      margin += (Theme.REPLY_BOX_SIDE_MARGIN + Theme.REPLY_SIDE_PADDING) * 2
      return margin
    }

  fun getReplyUsernameLayout(): StaticLayout? {
    if (replyUsernameLayout == null) {
      val adjustedWidth = getWidth() - replyTotalMargin
      // When the bubble is too narrow, null is returned without caching, so the next call tries
      // again.
      if (adjustedWidth <= 0) return null
      val replyUsernamePaint = if (contentMessage.isMine) {
        Theme.replyUsernameOutgoingPaint
      } else {
        Theme.replyUsernamePaint
      }
      replyUsernameLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(contentMessage.reply?.username), replyUsernamePaint, adjustedWidth, 1)
    }
    return replyUsernameLayout
  }

  fun getReplyTextLayout(): StaticLayout? {
    if (replyTextLayout == null) {
      val adjustedWidth = getWidth() - replyTotalMargin
      if (adjustedWidth <= 0) return null
      val replyTextPaint = if (contentMessage.isMine) {
        Theme.replyTextOutgoingPaint
      } else {
        Theme.replyTextPaint
      }
      // Emoji are replaced with the same paint used for layout, so their size matches the reply
      // text.
      val spannableString = SpannableString(TextHelper.getLTRText(contentMessage.reply?.previewText))
      EmojiManager.replaceEmoji(spannableString, replyTextPaint)
      replyTextLayout = LayoutHelper.generateStaticLayout(spannableString, replyTextPaint, adjustedWidth, 1)
    }
    return replyTextLayout
  }

  /**
   * Sized from the bubble width less the forward margin on both sides.
   */
  fun getForwardTextLayout(): StaticLayout? {
    if (forwardLayout == null) {
      val adjustedWidth = getWidth() - Theme.FORWARDED_MESSAGE_LEFT_MARGIN * 2
      forwardLayout = LayoutHelper.generateStaticLayout(App.s(R.string.message_forwarded), Theme.forwardTextPaint, adjustedWidth, 1)
    }
    return forwardLayout
  }

  fun getForwardFromTextLayout(): StaticLayout? {
    if (forwardFromLayout == null) {
      // With no source title nothing is built and null is returned.
      if (!TextUtils.isEmpty(contentMessage.forwardedMessageInfo?.displayTitle)) {
        val adjustedWidth = getWidth() - Theme.FORWARDED_MESSAGE_LEFT_MARGIN * 2
        forwardFromLayout = LayoutHelper.generateStaticLayout(forwardText, Theme.forwardTextPaint, adjustedWidth, 1)
      }
    }
    return forwardFromLayout
  }

  /**
   * Formats the source title into the header string and colors the first place it appears; emoji
   * are replaced before the span is set on the same text.
   */
  private val forwardText: Spannable
    get() {
      val headerText = App.s(R.string.from_channel_name, contentMessage.forwardedMessageInfo?.displayTitle ?: "")
      val linkColor = ForegroundColorSpan(App.c(R.color.blue))
      val text = SpannableString(headerText)
      EmojiManager.replaceEmoji(text, Theme.forwardTextPaint)
      val spanFrom = headerText.indexOf(contentMessage.forwardedMessageInfo?.displayTitle ?: "")
      val spanTo = spanFrom + (contentMessage.forwardedMessageInfo?.displayTitle?.length ?: 0)
      if (spanFrom >= 0) text.setSpan(linkColor, spanFrom, spanTo, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      return text
    }

  /**
   * Built only for cropped messages; otherwise it stays null and isTooLong is checked again on
   * each call.
   */
  fun getReadMoreText(): StaticLayout? {
    if (readMoreTextLayout == null) {
      if (isTooLong()) {
        readMoreTextLayout = StaticLayout(App.s(R.string.message_read_more), Theme.readMoreTextPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
      }
    }
    return readMoreTextLayout
  }

  /**
   * Built only for a positive count, with the selected paint when the current user has liked the
   * message.
   */
  fun getLikesCountText(): StaticLayout? {
    if (likesCountTextLayout == null) {
      if (contentMessage.likesCount > 0) {
        likesCountTextLayout = StaticLayout(contentMessage.likesCount.toString(), if (contentMessage.isLiked) Theme.likeSpamSelectedPaint else Theme.likeSpamPaint, getContentWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
      }
    }
    return likesCountTextLayout
  }

  /**
   * Same as the likes counter, keyed on spam reports and the user's own report.
   */
  fun getSpamsCountText(): StaticLayout? {
    if (spamsCountTextLayout == null) {
      if (contentMessage.spamReportsCount > 0) {
        spamsCountTextLayout = StaticLayout(contentMessage.spamReportsCount.toString(), if (contentMessage.isSpamReported) Theme.likeSpamSelectedPaint else Theme.likeSpamPaint, getContentWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
      }
    }
    return spamsCountTextLayout
  }

  /**
   * Lays out the avatar initials at the full content width.
   */
  fun getAvatarLettersLayout(): StaticLayout? {
    if (avatarLettersStaticLayout == null) {
      val name = TextHelper.generateLetters(contentMessage.user)
      avatarLettersStaticLayout = StaticLayout(name, Theme.avatarTextPaint, Theme.CONTENT_WIDTH, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
    }
    return avatarLettersStaticLayout
  }

  /**
   * Scales the link preview image to fit both the bubble width and the maximum preview height.
   * Example: a media width of 200 that LayoutHelper.dp turns into 600, with ratio 0.5, gives
   * height 300 and width factor 200 / 600; if the height limit is 400, coef is 1/3, so the image
   * becomes 200 by 100.
   */
  private fun setScaledValuesForImageLinkPreview() {
    var width = LayoutHelper.dp(getWidthByMedia().toFloat()).toFloat()
    val height = width * contentMessage.imagePreviewAttachment!!.ratio
    // Each factor is capped at 1, so the image is only ever scaled down.
    val min = min(1f, getWidthByMedia() / width)
    val min2 = min(1f, Theme.HEIGHT_MAX_LINK_PREVIEW_IMAGE / height)
    val coef = min(min, min2)
    scaledWidth = (width * coef).toInt()
    // The scaled width is never allowed below the bubble's media width.
    scaledWidth = max(scaledWidth, getWidthByMedia())
    scaledHeight = (height * coef).toInt()
  }
}
