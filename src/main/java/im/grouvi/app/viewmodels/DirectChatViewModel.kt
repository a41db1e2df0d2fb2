/*
 * Specializes the chat view model for one-to-one channels: it narrows the abstract channel and
 * membership to a DirectChannel and a stored Membership, and builds the subtitle from deletion,
 * hint, typing and presence state. init stores both and runs the base init and initial load once;
 * repeat calls only resync the controls. Presence updates store the online flag and last-seen
 * time, then redraw the subtitle.
 */
package im.grouvi.app.viewmodels

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupPresenceData
import im.grouvi.app.entity.Membership
import im.grouvi.app.helpers.DateHelper
import java.util.Date

class DirectChatViewModel: AbstractChatViewModel() {

    lateinit var channel: DirectChannel
    override var abstractChannel: Channel
        get() = channel
        set(value) {
            // The cast throws for any channel that is not a DirectChannel.
            channel = value as DirectChannel
        }
    private lateinit var membership: Membership
    override var abstractMembership: Membership?
        get() = membership
        set(value) {
            // A null is ignored so the previous membership stays; reading before any non-null
            // value was set throws, since the field is lateinit.
            if (value != null) {
                membership = value
            }
        }
    private var lastSeen: Date? = null
    private var online: Boolean? = null
    override val canBeEmpty: Boolean
        get() = membership.firstSerial == null
    override val userInfoHidden = true
    private val hint = R.string.main_contacts_contact_tap_here

    fun init(channel: DirectChannel, membership: Membership?, target: ChatTarget? = null) {
        if (inited) {
            syncControlsLiveEvent.call()
            return
        }
        inited = true
        this.channel = channel
        if (membership != null) {
            this.membership = membership
        }
        super.init(target)
        initialLoadChat()
    }

    public override fun syncSubtitle() {
        val lastSeen = lastSeen
        // Checks run in priority order: deleted, then hint, then typing. With nobody typing,
        // online wins over last seen, so online=null with a lastSeen date shows the formatted
        // last-seen text.
        when {
            channel.deleted -> setSubtitle(App.s(R.string.main_contacts_contact_deleted))
            showingHint -> setSubtitle(App.s(hint))
            typingUsers.isEmpty() -> when {
                online == true -> { subtitle = onlineSpannable }
                lastSeen != null -> setSubtitle(DateHelper.getFormattedDateForLastSeen(lastSeen))
                else -> setSubtitle(App.s(hint))
            }
            else -> setSubtitle(App.s(R.string.main_contacts_contact_typing))
        }
    }

    public override fun onPresenceChanged(data: GroupPresenceData) {
        online = data.online
        lastSeen = data.lastSeen
        syncSubtitle()
    }

    private val onlineSpannable: SpannableString
        get() {
             val span = SpannableString("  " + App.s(R.string.profile_online))
             // The span covers index 0 only, so the first of the two leading spaces is drawn as
             // the green circle, followed by a space and the online label.
             span.setSpan(ImageSpan(App.context, R.drawable.circle_green, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
             return span
        }
}
