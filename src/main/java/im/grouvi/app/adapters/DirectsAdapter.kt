/*
 * Adapts AbstractChannelItemsAdapter to direct chats. It supplies the section titles and renders
 * the defined-items section as user rows taken from viewModel.definedUsers, leaving every other
 * view type to the base class. Both binding and the click callbacks turn adapter positions into
 * indexes in definedUsers through definedItemOffsetPosition.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.viewmodels.DirectsViewModel

class DirectsAdapter(private val viewModel: DirectsViewModel) : AbstractChannelItemsAdapter(viewModel) {
    /**
     * Both titles are getters, so the string resource is looked up again on each access.
     */
    override val definedItemsTitle get() = App.s(R.string.main_contacts_header_recommended)

    override val hiddenItemsTitle get() = App.s(R.string.main_contacts_hidden_chats_title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when {
            viewType == typeDefinedItem -> {
                val view = inflater.inflate(R.layout.view_holder_user_item, parent, false)
                UserViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The base class binds every holder first, and user rows are then filled in here.
        super.onBindViewHolder(viewHolder, position)
        when (viewHolder) {
            is UserViewHolder -> {
                val user = viewModel.definedUsers[definedItemOffsetPosition(position)]
                viewHolder.bindForDisplay(
                        user.fullName,
                        user.verified,
                        AvatarInfo(user.fullName, user.avatarThumb, user.id),
                        !user.contactPhone.isNullOrEmpty(),
                        { viewModel.onDefinedUserClick(definedItemOffsetPosition(it)) },
                        { viewModel.onPhoneClick(definedItemOffsetPosition(it)) }
                )
            }
        }
    }
}
