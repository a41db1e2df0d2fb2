/*
 * Gathers in one singleton the pixel sizes, colors, drawables, Paint objects and Fresco rounding
 * parameters used to lay out and draw chat bubbles and their parts: text, media, replies,
 * forwards, link and payment attachments, likes and spam marks, read-more bars and event rows.
 * Every value is computed once, when the object is first touched, from dp and sp conversions and
 * App resource lookups. Property initializers and the two init blocks run top to bottom, so each
 * init block can only use properties declared above it. The Paint and Drawable instances are
 * single shared objects, so a change made by one caller is seen by every other caller.
 */
package im.grouvi.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import com.facebook.drawee.generic.RoundingParams
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.LayoutHelper.dp
import im.grouvi.app.helpers.LayoutHelper.getTintedDrawable

/**
 * A Kotlin object is built on first access to any member, so App's resource lookups and
 * LayoutHelper.screenMinWidth must already work at that moment, and no value here changes
 * afterwards.
 */
object Theme {
    /**
     * dp returns an Int (hence the toFloat), so this is a whole pixel count, not the exact
     * fractional density.
     */
    val ONE_DP_IN_FLOAT = dp(1f).toFloat()
    val ONE_DP_INT = dp(1f)
    /**
     * Fixed from screenMinWidth when Theme is first built, so it does not follow later size or
     * orientation changes; for example, a screenMinWidth of 1080 and a dp(122f) of 366 give 714.
     */
    val CONTENT_WIDTH = LayoutHelper.screenMinWidth - dp(122f)
    val OUTER_MARGIN_NO_AVATAR = dp(11f)

    val GROUP_MEDIA_MARGIN = dp(1.5f)
    val GROUP_AVATAR_CORNER_RADIUS = dp(8f)
    val GROUP_AVATAR_BIG_CORNER_RADIUS = dp(18f)

    /**
     * A plain platform constant rather than a color resource, so it ignores resource qualifiers
     * that the App.c colors below may have.
     */
    val COLOR_TEXT = Color.BLACK
    val STATUS_BAR_HEIGHT = dp(24f)
    val BUBBLE_TOP_MARGIN_EXTRA = dp(6f)
    val BUBBLE_TOP_MARGIN_SMALL = dp(2f)
    val SINGLE_LINE_MESSAGE_MARGIN_TOP = dp(4f)

    val USER_AVATAR_SIZE = dp(36f)
    val AVATAR_LEFT_MARGIN = dp(8f)

    val PADDING_BUBBLE_TOP = dp(2f)
    /**
     * Zero, kept as a named constant so bubble padding code can stay symmetrical with
     * PADDING_BUBBLE_TOP.
     */
    val PADDING_BUBBLE_BOTTOM = dp(0f)
    val PADDING_BUBBLE_SIDE = dp(10f)
    val PADDING_BUBBLE_HOOK_SIDE = dp(6f)
    val PADDING_BUBBLE_NON_HOOK_SIDE = dp(1f)

    val MEDIA_COMPONENT_SIDE_MARGIN = dp(2f)
    val MEDIA_COMPONENTS_BETWEEN_MARGIN = dp(2f)
    /**
     * Read from a dimension resource rather than dp; it is passed to setCornersRadii below without
     * any conversion, unlike REPLY_CORNER_RADIUS.
     */
    val MEDIA_CORNER_RADIUS = App.dim(R.dimen.media_corner_radius)
    val REPLY_CORNER_RADIUS = dp(11f)

    val ATTACHMENT_BUTTON_CORNER_RADIUS = dp(8f)

    val MARGIN_TOP_MEDIA_COMPONENT = dp(4f)
    val MEDIA_COMPONENT_WITHOUT_USERNAME_TOP_MARGIN = dp(3f)
    val SINGLE_VIDEO_WITHOUT_BOTTOM_CONTENT_BOTTOM_MARGIN = dp(4f)

    val RADIUS_MEDIA_BUTTON = dp(19f)
    /**
     * Two Int results are subtracted, so this is RADIUS_MEDIA_BUTTON less whatever whole number
     * dp(0.5f) gives; if that is 0, the two radii are equal.
     */
    val PROGRESS_RADIUS_MEDIA_BUTTON = RADIUS_MEDIA_BUTTON - dp(0.5f)

    val MARGIN_VIDEO_META = dp(4f)
    val PADDING_VIDEO_META = dp(7f)
    val PADDING_TIME_BACKGROUND = dp(5f)
    val SINGLE_MEDIA_TIME_RIGHT = dp(13f)
    val SINGLE_MEDIA_VIDEO_META_LEFT_MARGIN = dp(11f)

    val PADDING_USERNAME_SIDE = dp(8f)
    val PADDING_USERNAME_VERTICAL = dp(2f)
    val LEFT_MARGIN_USERNAME_ON_MEDIA = dp(12f)
    val TOP_MARGIN_USERNAME_ON_MEDIA = dp(6f)

    val PADDING_VIDEO_META_VERTICAL = dp(3f)
    val PADDING_VIDEO_META_ICON = dp(5f)

    val MARGIN_TEXT_TOP = dp(2f)
    val MARGIN_TEXT_SIDE = dp(9f)

    val LIKE_SPAM_CORNER_RADIUS = dp(6f)
    val LIKE_SPAM_PADDING = dp(7f)
    val SPAMLIKE_CLICK_AREA_PADDING = dp(7f)
    val LIKES_SPAM_TOP_MARGIN = dp(8f)
    val LIKES_TOP_PADDING = dp(4.5f)
    val SPAM_WIDTH = dp(20f)
    val SPAM_LIKE_BOTTOM_PADDING = dp(6f)
    val SPAM_LIKE_MARGIN = dp(4f)
    val SPAM_TOGGLE_TOP_MARGIN = dp(3f)

    val MARGIN_TIME_RIGHT = dp(7f)
    val MARGIN_EXTRA_BETWEEN_TEXT_TIME = dp(3f)
    val MARGIN_USERNAME_SIDE = dp(9f)
    val MARGIN_USERNAME_TOP = dp(6f)
    val MARGIN_DELIVERED_LEFT = dp(4f)

    val MARGIN_BOTTOM_SINGLE_LINE_WUTH_ONLY_TIME = dp(8f)
    val MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME = dp(4f)

    val INLINED_TIME_Y_POSITION = dp(12f)
    val INLINED_TIME_HEIGHT = dp(9f)

    val TRANSLATION_FAILED_MESSAGE = dp(30f)

    val MARGIN_ERROR_ICON = dp(7f)

    val FILTERED_MESSAGE_DATE_MARGIN_TOP = dp(2f)
    val FILTERED_MESSAGE_DATE_MARGIN_RIGHT = dp(14f)
    val FILTERED_MESSAGE_DATE_MARGIN_BOTTOM = dp(7f)
    val FILTERED_MESSAGE_ARROW_ICON_MARGIN_RIGHT = dp(6f)
    val FILTERED_MESSAGE_MINE_MARGIN = dp(35f)
    val FILTERED_MESSAGE_DIVIDER_LINE_MARGIN_RIGHT = dp(4f)
    val FILTERED_MESSAGE_DIVIDER_MARGIN_TOP = dp(9f)

    val REPLY_MEDIA_SIZE = dp(46f)
    val REPLY_MARGIN_TOP = dp(5f)
    val REPLY_PADDING_TOP = dp(8f)
    /**
     * With an Int result from dp, a half-dp border becomes a whole number of pixels, and that
     * number is later used as the strokeWidth of the reply stroke paints.
     */
    val REPLY_BORDER_WIDTH = dp(0.5f)
    val LIKES_BORDER_WIDTH = dp(0.5f)
    val REPLY_BOX_SIDE_MARGIN = dp(4f)
    val REPLY_SIDE_PADDING = dp(8f)
    val REPLY_MARGIN_TEXT_LEFT = dp(6f)
    val REPLY_MARGIN_BETWEEN_TEXT = dp(1f)

    val ATTACHMENT_BUTTON_BORDER_WIDTH = dp(0.9f)
    val ATTACHMENT_BUTTON_SIDE_MARGIN = dp(9f)

    val FORWARDED_MESSAGE_LINE_MARGIN = dp(2f)
    val FORWARDED_MARGIN_BETWEEN_TEXT = dp(1f)
    val FORWARDED_MESSAGE_TOP_MARGIN = dp(2f)
    val FORWARDED_MESSAGE_LEFT_MARGIN = dp(9f)
    val FORWARDED_MESSAGE_WITHOUT_USERNAME_TOP_MARGIN = dp(8f)

    val GROUP_AVATAR_SIZE = dp(40f)

    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH = dp(1f)
    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING = dp(5f)
    val LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN = dp(8f)
    val LINK_ATTACHMENT_TITLE_TOP_MARGIN = dp(1f)
    val LINK_ATTACHMENT_TOP_MARGIN = dp(4f)
    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING = dp(8f)
    val HEIGHT_MAX_LINK_PREVIEW_IMAGE = dp(250f)
    val HEIGHT_LINK_PREVIEW_VIDEO_IMAGE = dp(130f)

    val ATTACHMENT_PADDING_TOP = dp(9f)
    val ATTACHMENT_BUTTON_PADDING = dp(9f)
    val PAYMENT_STATE_TEXT_PADDING_PADDING = dp(11f)
    val PADDING_ATTACHMENT_OUTSIDE = dp(10f)
    val MARGIN_ATTACHMENT_SIDE = dp(4f)
    val MARGIN_ATTACHMENT_RIGHT_ARROW = dp(27f)
    val MARGIN_TOP_ATTACHMENT_WITHOUT_TOP_CONTENT = dp(18f)
    val MARGIN_TOP_ATTACHMENT = dp(4f)
    val ATTACHMENT_AVATAR_RIGHT_PADDING = dp(10f)
    val MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN = dp(12f)
    val ATTACHMENT_PHONE_TITLE_LEFT_PADDING = dp(48f)
    val ATTACHMENT_GROUP_AVATAR_MARGIN = dp(10f)
    val PAYMENT_ATTACHMENT_PADDING = dp(9f)
    val ATTACHMENT_BUTTON_PADDING_BOTTOM = dp(8f)
    val ATTACHMENT_BUTTON_ICON_PADDING_RIGHT = dp(8f)

    val ARTICLE_TITLE_TOP_MARGIN = dp(6f)
    val ARTICLE_DESCRIPTION_TOP_MARGIN = dp(4f)

    val PROGRESS_BAR_WIDTH = dp(1.5f)

    /**
     * Resolved once with App.c, so both day and night variants sit side by side and callers pick
     * one; a later mode switch does not re-read these values.
     */
    val COLOR_TEXT_DAY_MODE = App.c(R.color.post_content_text_day_mode)
    val COLOR_POST_HEADER_NIGHT_MODE = App.c(R.color.post_header_text_night_mode)
    val COLOR_POST_HEADER_DAY_MODE = App.c(R.color.post_header_text_day_mode)
    val COLOR_TEXT_NIGHT_MODE = App.c(R.color.post_content_text_night_mode)
    val COLOR_CODE_TEXT_BACKGROUND = App.c(R.color.post_content_code_text_background)
    val COLOR_TEXT_HIDDEN = App.c(R.color.hidden_text_color)
    val COLOR_TIME_IN = App.c(R.color.steel_grey)
    val COLOR_TIME_OUT = App.c(R.color.chat_time_out)
    val COLOR_MEDIA_BORDER = App.c(R.color.chat_media_border)
    /**
     * Reply username, reply text and image caption all use the same grey resource; they are
     * separate constants so any one can be changed without touching the others.
     */
    val COLOR_REPLY_USERNAME = App.c(R.color.grey)
    val COLOR_REPLY_TEXT = App.c(R.color.grey)
    val COLOR_FORWARD_TEXT = App.c(R.color.chat_forward_text)
    val COLOR_PROGRESS = App.c(R.color.chat_progress)
    val COLOR_PROGRESS_SECONDARY = App.c(R.color.chat_progress_secondary)
    val COLOR_IMAGE_CAPTION = App.c(R.color.grey)
    val COLOR_WHITE = App.c(R.color.white)

    /*DRAWABLES*/
    val BUBBLE_IN = App.d(R.drawable.inc_bubble)
    /**
     * Each drawable is one instance kept for the life of the process, so bounds, alpha or state
     * set by one user carry over to the next draw that uses it.
     */
    val BUBBLE_OUT = App.d(R.drawable.out_bubble)
    val BUBBLE_IN_SELECTED = App.d(R.drawable.inc_bubble_selected)
    val BUBBLE_OUT_SELECTED = App.d(R.drawable.out_bubble_selected)
    val BUBBLE_IN_SPAMDELETED = App.d(R.drawable.inc_bubble_spam_delete)
    val BUBBLE_IN_SPAMDELETED_SELECTED = App.d(R.drawable.inc_bubble_spam_delete_selected)
    val BUBBLE_OUT_SPAMDELETED = App.d(R.drawable.out_bubble_spam_delete)
    val BUBBLE_OUT_SPAMDELETED_SELECTED = App.d(R.drawable.out_bubble_spam_delete_selected)

    /**
     * getTintedDrawable pairs a drawable resource with a color resource, and the same source icon
     * appears several times below with different tints, as with the sent, delivered, pending, like
     * and spam icons.
     */
    val FILTERED_MESSAGE_ARROW_RIGHT = getTintedDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp, R.color.filtered_messages_right_arrow)
    val SENT_ICON_WHITE = getTintedDrawable(R.drawable.ic_done_small, R.color.white)
    /**
     * Three tints of the same icon: the default delivered color, white and the hidden text color,
     * so callers choose by bubble state rather than tinting at draw time.
     */
    val SENT_ICON = getTintedDrawable(R.drawable.ic_done_small, R.color.chat_delivered_icon)
    val SENT_ICON_HIDDEN = getTintedDrawable(R.drawable.ic_done_small, R.color.hidden_text_color)

    val DELIVERED_ICON = getTintedDrawable(R.drawable.ic_delivered_small, R.color.chat_delivered_icon)
    val DELIVERED_ICON_WHITE = getTintedDrawable(R.drawable.ic_delivered_small, R.color.white)
    val PENDING_ICON = getTintedDrawable(R.drawable.ic_schedule_small, R.color.chat_pending_icon)
    val PENDING_ICON_WHITE = getTintedDrawable(R.drawable.ic_schedule_small, R.color.white)
    val LIKE_ICON = getTintedDrawable(R.drawable.ic_thumb_up_white_18dp, R.color.chat_message_icon)
    val LIKE_ICON_SELECTED = getTintedDrawable(R.drawable.ic_thumb_up_white_18dp, R.color.blue)
    val SPAM_ICON = getTintedDrawable(R.drawable.ic_block_small, R.color.chat_message_icon)
    val SPAM_ICON_SELECTED = getTintedDrawable(R.drawable.ic_block_small, R.color.blue)
    /**
     * Loaded without a tint, unlike SPAM_ICON and SPAM_ICON_SELECTED, so it shows the drawable's
     * own colors.
     */
    val SPAM_TOGGLE_ICON = App.d(R.drawable.spam_toggle)
    val ERROR_ICON = getTintedDrawable(R.drawable.ic_error, R.color.red)

    val DOWNLOAD_ICON = App.d(R.drawable.ic_arrow_downward_white_24dp)
    val PLAY_ICON = App.d(R.drawable.ic_play_arrow_white_24dp)
    val CANCEL_DOWNLOAD_ICON = App.d(R.drawable.ic_close_white_24dp)
    /**
     * The only icon in this group that is tinted; the download, play, cancel-download and video
     * icons keep their resource colors.
     */
    val CANCEL_ICON = getTintedDrawable(R.drawable.ic_highlight_off_white_24dp, R.color.chat_spam_toggle_icon)
    val VIDEO_ICON = App.d(R.drawable.ic_media_video_camera)

    val ATTACHMENT_ARROW_RIGHT = getTintedDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp, R.color.chat_wildcard_right_arrow)
    val ATTACHMENT_PHONE_ICON = getTintedDrawable(R.drawable.ic_phone_white_24dp_rotated, R.color.blue)
    val ATTACHMENT_CONTACT_ICON = App.d(R.drawable.wildcard_contact_icon)
    val ATTACHMENT_ARTICLE_ICON = getTintedDrawable(R.drawable.ic_subject_black_18dp, R.color.blue)

    /*READ MORE*/
    val READMORE_SIDE_MARGIN = dp(10f)
    val HEIGHT_READMORE = dp(21f)
    val MARGIN_TOP_READMORE = dp(7f)
    val MARGIN_BOTTOM_READMORE = dp(7f)

    /*EVENT*/
    val EVENT_MARGIN_TOP_EXTRA = dp(4f)
    val MARGIN_EVENT_BOTTOM = dp(3f)
    val MARGIN_EVENT_SIDE = dp(30f)
    val PADDING_EVENT = dp(2f)
    val PADDING_EVENT_SIDE = dp(12f)
    /**
     * Event rows are centered with MARGIN_EVENT_SIDE on each side; for example, a screenMinWidth
     * of 1080 and a MARGIN_EVENT_SIDE of 90 give 1080 - 180 = 900.
     */
    val WIDTH_EVENT = LayoutHelper.screenMinWidth - MARGIN_EVENT_SIDE * 2
    val EVENT_BACKGROUND = App.d(R.drawable.event_background)
    val EVENT_BACKGROUND_HIGHLIGHTED = App.d(R.drawable.event_background_highlighted)

    /**
     * Every paint here is created with ANTI_ALIAS_FLAG, and its color, size and typeface are set
     * in the init block below; code that changes a field temporarily must restore it, because each
     * paint is shared by every caller.
     */
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val highlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val postHighlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val avatarTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val groupNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val filteredMessagesTimePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val likeSpamPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val likeSpamSelectedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val eventPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val replyUsernamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val replyUsernameOutgoingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val replyTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val replyTextOutgoingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val forwardTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A plain Paint rather than TextPaint because it only fills shapes; it takes its color in init
     * and keeps Paint's default fill style.
     */
    val wildcardBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val wildcardStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val verticalSeparatorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val wildcardSiteNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val wildcardTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val wildcardDescriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val wildcardVideoDurationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val wildcardGroupCountPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val wildcardPaymentStateTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val mediaButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val videoMetaPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val clickHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyOutgoingStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyPaintHighlighted = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyOutgoingBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val replyOutgoingPaintHighlighted = Paint(Paint.ANTI_ALIAS_FLAG)
    val likesPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val likesSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val likesBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val debugPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val readMoreTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val readMoreHighlightedTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val readMoreLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val paymentTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val paymentSumTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val articleReadMoreTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val attachmentButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val attachmentButtonHighlightedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val attachmentButtonHighlightedMinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val attachmentButtonStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The only paint created without ANTI_ALIAS_FLAG; it draws straight divider lines with a width
     * set in init.
     */
    val dividerLinePaint = Paint()

    /**
     * Runs after every property above is initialized, which is why it can read
     * COLOR_REPLY_USERNAME, REPLY_BORDER_WIDTH and the other constants declared earlier.
     */
    init {
        textPaint.color = COLOR_TEXT
        // linkColor is the TextPaint field that link spans read when they draw, so links in
        // message text come out blue while the rest of the text uses COLOR_TEXT.
        textPaint.linkColor = App.c(R.color.blue)
        textPaint.textSize = LayoutHelper.sp(16f)

        // FILL style so the paint can shade link background rectangles behind text rather than
        // outline them.
        highlightPaint.color = App.c(R.color.link_highlight_background)
        highlightPaint.style = Paint.Style.FILL

        postHighlightPaint.color = App.c(R.color.post_text_highlight_background)
        postHighlightPaint.style = Paint.Style.FILL

        avatarTextPaint.textSize = LayoutHelper.sp(14f)
        avatarTextPaint.color = Color.WHITE

        groupNamePaint.textSize = LayoutHelper.sp(21f)
        groupNamePaint.color = Color.WHITE

        // Only the size is set; the color is left for callers to choose before each draw.
        timePaint.textSize = LayoutHelper.sp(11f)

        filteredMessagesTimePaint.textSize = LayoutHelper.sp(13f)
        filteredMessagesTimePaint.color = App.c(R.color.filtered_messages_divider_line)
        // Typeface.create with a family name picks the medium weight by name instead of using a
        // bold style.
        filteredMessagesTimePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        likeSpamPaint.color = App.c(R.color.chat_message_icon)
        likeSpamPaint.textSize = LayoutHelper.sp(12f)
        likeSpamPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        likeSpamSelectedPaint.color = App.c(R.color.blue)
        likeSpamSelectedPaint.textSize = LayoutHelper.sp(12f)
        // The selected like/spam paint shares the unselected size but uses the regular sans-serif
        // family and blue, so the selected count differs in both weight and color.
        likeSpamSelectedPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        eventPaint.color = App.c(R.color.chat_event)
        eventPaint.textSize = LayoutHelper.sp(13f)

        replyUsernamePaint.color = COLOR_REPLY_USERNAME
        replyUsernamePaint.textSize = LayoutHelper.sp(12f)
        replyUsernamePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // Configured exactly like replyUsernamePaint, but kept as a separate object so outgoing
        // replies can be restyled without affecting incoming ones.
        replyUsernameOutgoingPaint.color = COLOR_REPLY_USERNAME
        replyUsernameOutgoingPaint.textSize = LayoutHelper.sp(12f)
        replyUsernameOutgoingPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        replyTextPaint.color = COLOR_REPLY_TEXT
        replyTextPaint.textSize = LayoutHelper.sp(13f)
        replyTextPaint.typeface = Typeface.DEFAULT

        // Same settings as replyTextPaint; the outgoing copy exists for the same reason as
        // replyUsernameOutgoingPaint.
        replyTextOutgoingPaint.color = COLOR_REPLY_TEXT
        replyTextOutgoingPaint.textSize = LayoutHelper.sp(13f)
        replyTextOutgoingPaint.typeface = Typeface.DEFAULT

        forwardTextPaint.color = COLOR_FORWARD_TEXT
        forwardTextPaint.textSize = LayoutHelper.sp(13f)

        wildcardBackgroundPaint.color = App.c(R.color.chat_wildcard_background)

        wildcardStrokePaint.color = App.c(R.color.chat_wildcard_stroke)

        verticalSeparatorStrokePaint.color = App.c(R.color.blue)

        wildcardSiteNamePaint.color = App.c(R.color.blue)
        wildcardSiteNamePaint.textSize = LayoutHelper.sp(11f)
        wildcardSiteNamePaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        wildcardTitlePaint.color = App.c(R.color.chat_wildcard_title)
        wildcardTitlePaint.textSize = LayoutHelper.sp(12f)
        wildcardTitlePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        wildcardDescriptionPaint.color = App.c(R.color.grey)
        wildcardDescriptionPaint.textSize = LayoutHelper.sp(13f)

        wildcardVideoDurationPaint.color = App.c(R.color.white)
        wildcardVideoDurationPaint.textSize = LayoutHelper.sp(12f)

        wildcardGroupCountPaint.color = App.c(R.color.chat_wildcard_site_name)
        wildcardGroupCountPaint.textSize = LayoutHelper.sp(12f)
        wildcardGroupCountPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        wildcardPaymentStateTextPaint.color = App.c(R.color.chat_wildcard_payment_state_text)
        wildcardPaymentStateTextPaint.textSize = LayoutHelper.sp(13f)
        wildcardPaymentStateTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        mediaButtonPaint.color = App.c(R.color.chat_media_button)

        videoMetaPaint.color = App.c(R.color.white)
        videoMetaPaint.textSize = LayoutHelper.sp(11f)

        clickHighlightPaint.color = App.c(R.color.chat_click_highlight)

        replyStrokePaint.color = App.c(R.color.light_grey)
        // STROKE style with REPLY_BORDER_WIDTH, so this paint outlines the reply box while
        // replyBackgroundPaint fills it.
        replyStrokePaint.style = Paint.Style.STROKE
        replyStrokePaint.strokeWidth = REPLY_BORDER_WIDTH.toFloat()

        replyOutgoingStrokePaint.color = App.c(R.color.reply_outgoing_stroke_color)
        replyOutgoingStrokePaint.style = Paint.Style.STROKE
        replyOutgoingStrokePaint.strokeWidth = REPLY_BORDER_WIDTH.toFloat()

        replyBackgroundPaint.color = App.c(R.color.bar_bg_color)

        // The highlighted reply fill shares the light grey resource with replyStrokePaint, so
        // while the reply is highlighted the border and the fill have the same color.
        replyPaintHighlighted.color = App.c(R.color.light_grey)

        replyOutgoingBackgroundPaint.color = App.c(R.color.reply_outgoing_background_color)

        replyOutgoingPaintHighlighted.color = App.c(R.color.reply_outgoing_color_highlighted)

        likesPaint.color = App.c(R.color.likes_bubble_color)

        likesSelectedPaint.color = App.c(R.color.likes_bubble_selected_color)

        // Outlines the likes bubble drawn by likesPaint or likesSelectedPaint, using
        // LIKES_BORDER_WIDTH converted to float.
        likesBorderPaint.color = App.c(R.color.likes_border_color)
        likesBorderPaint.style = Paint.Style.STROKE
        likesBorderPaint.strokeWidth = LIKES_BORDER_WIDTH.toFloat()

        // A small black text paint, set up like the others, for drawing text on top of message
        // content.
        debugPaint.textSize = LayoutHelper.sp(7f)
        debugPaint.color = App.c(R.color.black)

        readMoreTextPaint.textSize = LayoutHelper.sp(15f)
        readMoreTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        readMoreTextPaint.color = App.c(R.color.blue)

        // Currently set up exactly like readMoreTextPaint, so the highlighted read-more label
        // looks the same until one of the two is changed.
        readMoreHighlightedTextPaint.textSize = LayoutHelper.sp(15f)
        readMoreHighlightedTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        readMoreHighlightedTextPaint.color = App.c(R.color.blue)

        readMoreLinePaint.color = App.c(R.color.color_highlight)

        paymentTextPaint.color = App.c(R.color.blue)
        paymentTextPaint.textSize = LayoutHelper.sp(17f)
        paymentTextPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        paymentSumTextPaint.color = App.c(R.color.payment_sum_text_color)
        // The payment sum uses a 28sp size with no typeface set, so it keeps the default family
        // while paymentTextPaint above uses the medium weight.
        paymentSumTextPaint.textSize = LayoutHelper.sp(28f)

        articleReadMoreTextPaint.color = App.c(R.color.blue)
        articleReadMoreTextPaint.textSize = LayoutHelper.sp(15f)
        articleReadMoreTextPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        attachmentButtonPaint.color = App.c(R.color.white)
        // Separate highlight colors for buttons in the user's own messages and in other messages;
        // attachmentButtonPaint is the unpressed white fill.
        attachmentButtonHighlightedPaint.color = App.c(R.color.payment_btn_highlight)
        attachmentButtonHighlightedMinePaint.color = App.c(R.color.payment_btn_highlight_mine)
        attachmentButtonStrokePaint.color = App.c(R.color.blue)
        attachmentButtonStrokePaint.style = Paint.Style.STROKE
        // The stroke width comes from ATTACHMENT_BUTTON_BORDER_WIDTH, which dp returns as an Int,
        // so the fractional 0.9dp is lost.
        attachmentButtonStrokePaint.strokeWidth = ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat()

        // This width only shows when the paint is used for line drawing, because a fill or text
        // draw ignores strokeWidth.
        dividerLinePaint.strokeWidth = dp(1f).toFloat()
        dividerLinePaint.color = App.c(R.color.filtered_messages_divider_line)
    }

    /*
    *  ROUNDING CORNERS
    */
    val cornerRadius: RoundingParams = RoundingParams()
    /**
     * Fresco RoundingParams objects, one for media and one for reply thumbnails; both are shared,
     * so changing one changes it for every image that uses it.
     */
    val replyCornerRadius: RoundingParams = RoundingParams()

    /**
     * A second init block, needed because Kotlin runs initializers in source order; it must stay
     * below the two RoundingParams declarations, or they would still be null when this block runs.
     */
    init {
        // setCornersRadii takes top-left, top-right, bottom-right and bottom-left, so only the two
        // left corners are rounded with MEDIA_CORNER_RADIUS and the right corners stay square.
        cornerRadius.setCornersRadii(MEDIA_CORNER_RADIUS, 0f, 0f, MEDIA_CORNER_RADIUS)
        // Same left-side-only rounding for reply media, using the Int REPLY_CORNER_RADIUS
        // converted to float.
        replyCornerRadius.setCornersRadii(REPLY_CORNER_RADIUS.toFloat(), 0f, 0f, REPLY_CORNER_RADIUS.toFloat())
    }
}
