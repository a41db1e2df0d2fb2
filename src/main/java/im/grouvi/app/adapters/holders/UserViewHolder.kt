/*
 * Renders one person or contact row in a RecyclerView list: the name, an avatar, and optional
 * subtitle, label, role text, checkbox and trailing action icon. Each public bind variant first
 * calls bindUser to set the title, avatar and row tap. It then shapes the rest of the row through
 * setActionButton, setSubtitle or direct visibility changes. Tap callbacks receive the holder's
 * adapterPosition read at tap time, and are skipped when that position is NO_POSITION.
 */
package im.grouvi.app.adapters.holders

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.entity.Reasons
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.UserHelper
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.ui.extensions.UserAvatarView
import java.util.Date

/**
 * All child views are looked up once when the holder is built. The bind methods only change their
 * text, visibility, drawables and listeners.
 */
class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Tap target for the whole row; bindUser replaces its listener on every bind.
     */
    private val itemWrapper: View = itemView.findViewById(R.id.item_wrapper)

    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val subtitleLayout: View = itemView.findViewById(R.id.subtitle_layout)

    private val avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val actionButton: ImageView = itemView.findViewById(R.id.action_button)
    private val progressBar: View = itemView.findViewById(R.id.progress_bar_layout)

    private val labelTextView: TextView = itemView.findViewById(R.id.label)
    private val roleTextView: TextView = itemView.findViewById(R.id.member_role)

    private val checkBoxView: CheckBox = itemView.findViewById(R.id.checkbox)

    /**
     * When blocked, shows a grey block icon with no tap handler, so setActionButton makes it
     * non-clickable and removes its background. Otherwise the icon is hidden.
     */
    fun bindForDisplay(
        fullName: String,
        verified: Boolean,
        avatarInfo: AvatarInfo,
        blocked: Boolean,
        onClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick)
        setActionButton(
            if (blocked)
                LayoutHelper.getTintedDrawable(R.drawable.ic_block_black_24dp, R.color.grey)
            else null
        )
    }

    /**
     * Shows a blue call icon wired to onActionClick when showCallIcon is true; otherwise the icon
     * is hidden.
     */
    fun bindForDisplay(
        fullName: String,
        verified: Boolean,
        avatarInfo: AvatarInfo,
        showCallIcon: Boolean,
        onClick: ((position: Int) -> Unit)? = null,
        onActionClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick)
        setActionButton(
            if (showCallIcon)
                LayoutHelper.getTintedDrawable(R.drawable.ic_call_blue_24dp, R.color.blue)
            else null,
            onActionClick
        )
    }

    /**
     * The role text is visible only when significantProperty is non-null, and the subtitle area
     * follows setSubtitle's rules. This variant leaves the action button as it is.
     */
    fun bindForDisplay(
        fullName: String,
        verified: Boolean,
        subtitleText: Spannable?,
        appLabel: String?,
        avatarInfo: AvatarInfo,
        significantProperty: Spannable?,
        onClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick)
        roleTextView.visibility = if (significantProperty != null) View.VISIBLE else View.GONE
        roleTextView.text = significantProperty
        setSubtitle(subtitleText, appLabel)
    }

    /**
     * Builds its own AvatarInfo from the title with the grey colour id, and always passes verified
     * as false.
     */
    fun bindContactWithCheckbox(title: String, subtitle: String?, selected: Boolean, showCheckbox: Boolean = false,
                                onClick: ((position: Int) -> Unit)? = null) {
        bindUser(title, false, AvatarInfo(title, null, Constants.GREY_COLOR_ID), onClick)
        subtitleTextView.text = subtitle
        // Made visible even when subtitle is null, in which case the text is simply empty.
        subtitleTextView.visibility = View.VISIBLE
        checkBoxView.visibility = if (showCheckbox) View.VISIBLE else View.GONE
        checkBoxView.isChecked = selected
    }

    /**
     * With editable set to false, the edit icon is hidden and onActionClick is never attached.
     */
    fun bindForEditManagement(
        fullName: String,
        verified: Boolean,
        highlightText: String? = null,
        avatarInfo: AvatarInfo,
        editable: Boolean = true,
        onClick: ((position: Int) -> Unit)? = null,
        onActionClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick, highlightText)
        setActionButton(
            if (editable)
                LayoutHelper.getTintedDrawable(R.drawable.ic_mode_edit_black_24dp, R.color.grey)
            else null,
            onActionClick
        )
    }

    /**
     * The icon shows the current admin state: red remove when isAdmin, blue add otherwise. A tap
     * reports the position to onToggleClick.
     */
    fun bindAppAdminForManagement(
        fullName: String,
        verified: Boolean,
        avatarInfo: AvatarInfo,
        isAdmin: Boolean,
        onClick: ((position: Int) -> Unit)? = null,
        onToggleClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick)
        setActionButton(getAddRemoveIcon(isAdmin), onToggleClick)
    }

    fun bindReporter(
        fullName: String,
        verified: Boolean,
        avatarInfo: AvatarInfo,
        updatedAt: Date,
        reason: String,
        onClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick)
        subtitleTextView.visibility = View.VISIBLE
        // Produces text such as "<formatted date> - <reason description>". The reason code is
        // turned into its description by Reasons.
        subtitleTextView.text = DateHelper.getFormattedDateWithYear(updatedAt) + " - " +
                Reasons.getReportReasonDescription(reason)
    }

    /**
     * A non-null significantProperty both shows the role text and hides the add/remove icon.
     * Members with such a property therefore get no toggle action here.
     */
    fun bindGroupMemberForManagement(
        fullName: String,
        verified: Boolean,
        avatarInfo: AvatarInfo,
        highlightText: String?,
        selected: Boolean,
        significantProperty: Spannable?,
        onClick: ((position: Int) -> Unit)? = null,
        onActionClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick, highlightText)
        roleTextView.visibility = if (significantProperty != null) View.VISIBLE else View.GONE
        roleTextView.text = significantProperty
        setActionButton(if (significantProperty != null) null else getAddRemoveIcon(selected), onActionClick)
    }

    /**
     * Order matters in this method. setActionButton makes the icon visible, and the line that
     * follows then hides it while inProgress is true, so the progress bar takes its place.
     */
    fun bindForManagement(
        fullName: String,
        verified: Boolean,
        highlightText: String?,
        subtitleText: Spannable?,
        appLabel: String?,
        avatarInfo: AvatarInfo,
        selected: Boolean,
        inProgress: Boolean,
        onClick: ((position: Int) -> Unit)? = null,
        onActionClick: ((position: Int) -> Unit)? = null
    ) {
        bindUser(fullName, verified, avatarInfo, onClick, highlightText)
        setActionButton(getAddRemoveIcon(selected), onActionClick)
        progressBar.visibility = if (inProgress) View.VISIBLE else View.GONE
        actionButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        setSubtitle(subtitleText, appLabel)
    }

    private fun bindUser(
        fullName: String, verified: Boolean = false,
        avatarInfo: AvatarInfo?, onClick: ((position: Int) -> Unit)?,
        highlightText: String? = null
    ) {
        // The verified flag is applied inside the username spannable before any highlight.
        var name: Spannable = UserHelper.getUsernameSpannable(fullName, verified)
        if (highlightText != null) {
            // The highlight is applied on top of the already built name spannable.
            name = LayoutHelper.getHighlightedSpannable(name, highlightText)
        }
        titleTextView.text = name
        // A null avatarInfo leaves the avatar view unchanged.
        if (avatarInfo != null) {
            avatarImageView.loadItem(avatarInfo)
        }
        // The listener reads adapterPosition when tapped, not when bound, so it reports the right
        // index after items move. It does nothing while the position is NO_POSITION or onClick is
        // null.
        itemWrapper.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION && onClick != null) {
                onClick(adapterPosition)
            }
        }
    }

    /**
     * Example: with a null subtitle and a non-null appLabel, the layout is visible, the subtitle
     * is gone and the label is visible. With both null, the whole layout is gone.
     */
    private fun setSubtitle(subtitle: Spannable?, appLabel: String? = null) {
        subtitleLayout.visibility =
            if (subtitle != null || appLabel != null) View.VISIBLE else View.GONE
        subtitleTextView.visibility =
            if (subtitle != null) View.VISIBLE else View.GONE
        labelTextView.visibility =
            if (appLabel != null) View.VISIBLE else View.GONE
        subtitleTextView.text = subtitle
        labelTextView.text = appLabel
    }

    /**
     * A null drawable hides the button, whatever the callback. A drawable without a callback shows
     * a non-clickable icon with no background.
     */
    private fun setActionButton(iconDrawable: Drawable?, onToggleClick: ((position: Int) -> Unit)? = null) {
        if (iconDrawable != null) {
            actionButton.visibility = View.VISIBLE
            actionButton.setImageDrawable(iconDrawable)

            if (onToggleClick != null) {
                actionButton.setOnClickListener {
                    // Guards against taps that arrive while the item is being removed or laid out.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onToggleClick(adapterPosition)
                    }
                }
            } else {
                actionButton.isClickable = false
                actionButton.background = null
            }
        } else {
            actionButton.visibility = View.GONE
        }
    }

    /**
     * Selected rows get a red remove icon and the rest a blue add icon, so a tap reads as removing
     * or adding.
     */
    private fun getAddRemoveIcon(selected: Boolean) =
        if (selected)
            LayoutHelper.getTintedDrawable(R.drawable.baseline_remove_circle_black_24, R.color.red)
        else
            LayoutHelper.getTintedDrawable(R.drawable.baseline_add_circle_outline_black_24, R.color.blue)

    companion object {
        // Layout resource this holder's view lookups expect; the inflated view must contain every
        // id used above.
        const val layoutResourceId = R.layout.view_holder_user_item
    }
}
