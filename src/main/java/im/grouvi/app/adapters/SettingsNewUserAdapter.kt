/*
 * Lists users from the view model in a RecyclerView. An add-buttons row sits on top while there is
 * no search query, and a progress row sits at the bottom until the view model reports everything
 * loaded. getTopOffset shifts every user position by one when the header is present. Binding
 * either of the last two rows asks the view model for more users, which gives paged loading. Taps
 * on rows and buttons are forwarded to the view model.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UnregisteredUserAddButtonsViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.viewmodels.SettingsAddUserViewModel

class SettingsNewUserAdapter(private val viewModel: SettingsAddUserViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var topOffset = 0
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private val typeAddButtons= 0
    private val typeUser = 1
    private val typeProgress = 2

    override fun getItemCount(): Int {
        // With 5 users, no query and more pages to load: 5 + 1 + 1 = 7 rows.
        return viewModel.getUsers().size + getTopOffset() + if (viewModel.getAllLoaded()) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is the header only without a query. Otherwise positions before users.size +
        // offset are users, and the single remaining position is the progress row.
        return if (position == 0 && viewModel.query == null)
            typeAddButtons
        else {
            if (position < viewModel.getUsers().size + getTopOffset())
                typeUser
            else
                typeProgress
        }
    }

    // The add-buttons row is shown on top only while there is no search query
    private fun getTopOffset(): Int{
        return if(viewModel.query == null) 1 else 0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder : RecyclerView.ViewHolder

        when(viewType) {
            typeUser -> {
                val view = inflater.inflate(R.layout.view_holder_user_item, parent, false)
                holder = UserViewHolder(view)
            }
            typeAddButtons -> {
                val view = inflater.inflate(UnregisteredUserAddButtonsViewHolder.layoutResourceId, parent, false)
                holder = UnregisteredUserAddButtonsViewHolder(
                        view, {viewModel.addManuallyClicked()}, {viewModel.addFromAddressBookClicked()})
            }
            else -> {
                val view = inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
                holder = LoadingProgressbarViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(viewHolder) {
            is UserViewHolder -> {
                // Without a query, position 1 maps to users[0]; with a query, position 0 maps to
                // users[0].
                val user = viewModel.getUsers()[position - getTopOffset()]
                viewHolder.bindForEditManagement(user.fullName, user.verified, viewModel.query,
                        AvatarInfo(user.fullName, user.avatarThumb, user.id), true,
                        {viewModel.openUser(it - getTopOffset())},
                        {viewModel.editUser(it - getTopOffset())})
            }
            is UnregisteredUserAddButtonsViewHolder -> {
                // The buttons row is told whether the user list is currently empty.
                viewHolder.bind(viewModel.getUsers().isEmpty())
            }
        }

        // With itemCount 7, binding position 5 or 6 calls loadMore. Rebinding those rows calls it
        // again.
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }
    }

}
