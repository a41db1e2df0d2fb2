/*
 * Shows a list of app users followed by an optional loading row, passes item taps and role toggles
 * to the Listener, and asks it for more data as binding nears the end of the list. The caller sets
 * items and showLoadingSpinner; the spinner adds one row after the last user.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder

class ManageAppAdminsAdapter(private val listener: Listener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    interface Listener {
        fun onItemClick(position: Int)
        fun onToggleClick(position: Int)
        fun onBottomReached()
    }



    companion object {

        private const val VIEW_TYPE_USER = 0

        private const val VIEW_TYPE_LOADING = 1

    }



    var items: MutableList<ManageAppAdminsModule.AppUserItem> = mutableListOf()

    var showLoadingSpinner: Boolean = true



    override fun getItemCount(): Int {
        // With 10 items and the spinner shown this gives 11 rows, and the spinner sits at position
        // 10.
        return items.size + (if (showLoadingSpinner) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            // Position items.size is the row just past the last user, which is the spinner row.
            items.size -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        // Any view type other than the user type gets the loading holder.
        return if (viewType != VIEW_TYPE_USER) {
            val loadingView = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
            LoadingProgressbarViewHolder(loadingView)
        } else {
            val userView = inflater.inflate(UserViewHolder.layoutResourceId, parent, false)
            UserViewHolder(userView)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is LoadingProgressbarViewHolder) {

            holder.bind(true)

        } else if (holder is UserViewHolder) {

            holder.bindAppAdminForManagement(
                items[position].fullName,
                items[position].verified,
                items[position].avatarInfo,
                items[position].isAdmin,
                { listener.onItemClick(it) },
                { listener.onToggleClick(it) }
            )

            // With 20 items and the spinner shown, itemCount is 21, so binding positions 16 to 19
            // each calls onBottomReached; the listener must therefore handle repeated calls.
            if (position >= itemCount - 5) {
                listener.onBottomReached()
            }

        }


    }

}
