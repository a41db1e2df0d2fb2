/*
 * Lists the actions offered in the app's context menus and bottom sheets, pairing each with a
 * drawable and a label. Most entries name a string resource, while a few carry a literal label in
 * textStr instead, and getText picks that literal over the resource. Entries are told apart by
 * constant, not by look, so several share an icon and some even share a label.
 */
package im.grouvi.app.entity

import android.support.annotation.DrawableRes

import im.grouvi.app.App
import im.grouvi.app.R

/**
 * textResId is only read when textStr is null, so entries that pass a literal label set it to -1.
 */
enum class Action(
        @DrawableRes val iconResId: Int,
        private val textResId: Int,
        private val textStr: String? = null) {
    /**
     * Declaration order sets each constant's ordinal and the order of values(), so inserting an
     * entry in the middle shifts the ordinals of all entries after it.
     */
    Dismiss(R.drawable.ic_remove, R.string.chat_context_menu_cancel),

    Edit(R.drawable.ic_mode_edit_black_24dp, R.string.chat_context_menu_edit),
    CopyMessage(R.drawable.ic_content_copy_black_24dp, R.string.chat_context_menu_copy_message),
    CopyMessageLink(R.drawable.ic_link_white_24dp, R.string.chat_context_menu_copy_message_link),
    Reply(R.drawable.ic_reply_black_24dp, R.string.chat_context_menu_reply),
    Like(R.drawable.ic_thumb_up_black_24dp, R.string.chat_context_menu_like),
    Unlike(R.drawable.ic_thumb_down_black_24dp, R.string.chat_context_menu_unlike),
    Resend(R.drawable.ic_resend_black_24dp, R.string.chat_context_menu_resend),
    Spam(R.drawable.ic_block_black_24dp, R.string.chat_context_menu_spam),
    BlockSender(R.drawable.ic_block_black_24dp, R.string.block_sender),
    Unspam(R.drawable.ic_unblock_black_24dp, R.string.chat_context_menu_unspam),
    Bookmark(R.drawable.ic_bookmark_black_24dp, R.string.chat_context_menu_save),
    Forward(R.drawable.ic_forward_black_24dp, R.string.chat_context_menu_forward),
    Delete(R.drawable.ic_delete_white_24dp, R.string.chat_context_menu_delete),
    Exit(R.drawable.ic_exit_group_white_24dp, R.string.main_groups_menu_exit),
    ExitAndDelete(R.drawable.ic_delete_white_24dp, R.string.main_groups_menu_exit_delete),
    ContactUser(R.drawable.ic_send, R.string.chat_context_menu_contact_user),
    More(R.drawable.ic_more_horiz_black_24dp, R.string.main_groups_menu_more),
    Share(R.drawable.ic_share, R.string.share),
    Cancel(R.drawable.ic_cancel_white_outline_24dp, R.string.main_groups_menu_delete_window_cancel),
    SharePost(R.drawable.ic_share, R.string.main_posts_row_action_share),
    SavePost(R.drawable.ic_bookmark_black_24dp, R.string.main_posts_row_action_save),
    ForwardPost(R.drawable.ic_forward_black_24dp, R.string.main_posts_row_action_forward),
    Copy(R.drawable.ic_content_copy_black_24dp, R.string.chat_context_menu_copy),
    OpenLink(R.drawable.ic_open_in_browser_white_24dp, R.string.chat_context_menu_open),
    CopyNumber(R.drawable.ic_content_copy_black_24dp, R.string.chat_context_menu_copy_number),
    AddToContacts(R.drawable.ic_person_add, R.string.chat_context_menu_add_to_contacts),
    Call(R.drawable.ic_phone_white_24dp, R.string.chat_context_menu_call),
    Block(R.drawable.ic_block, R.string.chat_context_menu_block),
    ViewPost(R.drawable.ic_more_horiz_black_24dp, R.string.settings_admin_posts_manage_posts_bottom_sheet_view_post),
    Hide(R.drawable.ic_visibility_off_white_24dp, R.string.main_groups_menu_hide),
    Unhide(R.drawable.ic_visibility_white_24dp, R.string.main_groups_menu_unhide),
    Mute(R.drawable.ic_volume_mute_white_24dp, R.string.main_groups_menu_mute),
    Unmute(R.drawable.ic_volume_unmute_white_24dp, R.string.main_groups_menu_unmute),
    Info(R.drawable.ic_info_outline, R.string.main_groups_menu_info),
    Unpin(R.drawable.ic_unpin_white_24dp, R.string.main_groups_menu_unpin),
    PinMessage(R.drawable.ic_pin_white_24dp, R.string.main_groups_menu_pin),
    PinToTop(R.drawable.ic_pin_white_24dp, R.string.chat_context_menu_pin_full),
    ResendCode(R.drawable.ic_resend_black_24dp, R.string.login_mobile_code_verification_resend),
    ResendToEmail(R.drawable.ic_email_white_24dp, R.string.resend_to_email),
    ResendToPhone(R.drawable.ic_phone_white_24dp, R.string.resend_to_phone),
    PaymentMobilnik(R.drawable.ic_phone_white_24dp, R.string.settings_cell_wallets_add_mobilnik),
    PaymentElsom(R.drawable.ic_phone_white_24dp, R.string.payment_elsom),
    AddDefinedContact(R.drawable.ic_person_add, R.string.chat_context_menu_add_contact),

    SelectFontSize(R.drawable.ic_more_horiz_black_24dp, R.string.post_menu_font_size),
    /**
     * The typeface entries show font names as literal text rather than translated resources;
     * getText never looks up their -1 id because textStr is set.
     */
    TypeFaceRoboto(R.drawable.ic_more_horiz_black_24dp, -1, "Roboto"),
    TypeFaceGeorgia(R.drawable.ic_more_horiz_black_24dp, -1, "Georgia"),
    /**
     * The label is the same resource whatever the current night-mode state is.
     */
    NightModeToggle(R.drawable.ic_more_horiz_black_24dp, R.string.post_menu_night_mode_on),
    ShowReporters(R.drawable.ic_list, R.string.settings_admin_show_reporters),
    DeleteReportedGroup(R.drawable.ic_delete_white_24dp, R.string.settings_admin_groups_delete_reported_group),
    DeleteReports(R.drawable.ic_block_black_24dp, R.string.settings_admin_delete_reports),
    BlockReportedUser(R.drawable.ic_block_black_24dp, R.string.settings_admin_users_block_reported_users),

    /**
     * This entry and the next have the same icon and the same label, so only the constant itself
     * distinguishes them in a handler.
     */
    UnblockReportedUser(R.drawable.ic_unblock_black_24dp, R.string.settings_admin_users_manage_users_bottom_sheet_unblock),
    UnblockBlockedUser(R.drawable.ic_unblock_black_24dp, R.string.settings_admin_users_manage_users_bottom_sheet_unblock),
    /**
     * The semicolon ends the constant list so that members can follow.
     */
    ;

    /**
     * Looks the resource up again on each call; nothing is cached in the enum.
     */
    fun getText(): String {
        return textStr ?: App.s(textResId)
    }
}
