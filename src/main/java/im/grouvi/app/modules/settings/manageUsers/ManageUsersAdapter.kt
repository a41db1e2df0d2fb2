/*
 * Lists users from `items`, with one extra loading row at the end while `showLoadingSpinner` is
 * true. Callers replace `items` or flip the flag and must call notifyDataSetChanged themselves.
 * Binding a user row near the end calls back to request more, and taps are forwarded through the
 * Listener.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder

class ManageUsersAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  companion object {
    private const val VIEW_TYPE_USER = 0
    private const val VIEW_TYPE_LOADING = 1
  }

  var items: List<ManageUsersModule.UserItem> = mutableListOf()

  var showLoadingSpinner = true

  /**
   * For example, 20 items with the spinner give 21 rows, and index 20 is the loading row.
   */
  override fun getItemCount() = items.size + if (showLoadingSpinner) 1 else 0

  /**
   * A position equal to items.size only exists while the spinner row is counted.
   */
  override fun getItemViewType(position: Int): Int {
    // If we reached the end and should show the 'loading' indicator for pagination, return the proper view type
    if (position == items.size) {
      return VIEW_TYPE_LOADING
    }

    // Otherwise return 'User'
    return VIEW_TYPE_USER
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val layoutInflater = LayoutInflater.from(parent.context)
    when (viewType) {
      VIEW_TYPE_USER -> {
        val view = layoutInflater.inflate(im.grouvi.app.R.layout.view_holder_user_item, parent, false)

        return UserViewHolder(view)
      }
      else -> {
        val loadingViewHolder = LoadingProgressbarViewHolder.getLayoutResourceId()
        val view = layoutInflater.inflate(loadingViewHolder, parent, false)

        return LoadingProgressbarViewHolder(view)
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is LoadingProgressbarViewHolder -> {
        holder.bind(true)
      }

      is UserViewHolder -> {
        // Whatever value the holder's click callback supplies is passed on to onItemClick.
        holder.bindForDisplay(items[position].fullName, items[position].verified, items[position].avatarInfo, items[position].blocked) {
          listener.onItemClick(it)
        }

        // itemCount includes the spinner row. With 20 items and the spinner, positions 16 to 19
        // trigger this, and with 3 items every row does. It fires again on each rebind of such a
        // row.
        if (position >= (itemCount - 5)) {
          listener.onBottomReached()
        }
      }
    }
  }



  interface Listener {
    fun onItemClick(position: Int)

    fun onBottomReached()
  }
}
