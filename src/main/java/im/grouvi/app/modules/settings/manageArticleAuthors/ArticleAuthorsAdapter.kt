/*
 * Renders author rows plus an optional trailing loading row, and asks for more data as the user
 * nears the end. Row clicks and edit-button clicks report the adapter position through Listener.
 * The activity replaces items, toggles showLoadingSpinner and then calls notifyDataSetChanged.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder

class ArticleAuthorsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_AUTHOR = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    interface Listener {
        fun onItemClick(position: Int)
        fun onBottomReached()

        fun onEditClick(position: Int)
    }

    var items: MutableList<ArticleAuthorsModule.AuthorItem> = mutableListOf()
    var showLoadingSpinner = true

    /**
     * With the spinner on, one extra row follows the authors, e.g. 20 items gives 21 rows.
     */
    override fun getItemCount() = items.size + if (showLoadingSpinner) 1 else 0

    override fun getItemViewType(position: Int): Int {
        // Only the index just past the last author is the loading row, and that index exists only
        // while showLoadingSpinner is true.
        return if (position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_AUTHOR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_AUTHOR -> {
                val view = layoutInflater.inflate(UserViewHolder.layoutResourceId, parent, false)
                UserViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
                LoadingProgressbarViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
        is LoadingProgressbarViewHolder -> {
            holder.bind(true)
        }

        is UserViewHolder -> {
            holder.bindForEditManagement(
                    fullName = items[position].fullName,
                    verified = items[position].verified,
                    avatarInfo = items[position].avatarInfo,
                    editable = items[position].editable,
                    onClick = listener::onItemClick,
                    onActionClick = listener::onEditClick)

            // Fires on every bind of an author within five rows of itemCount, so it can fire
            // several times per page; e.g. 20 authors plus spinner gives itemCount 21 and triggers
            // from position 16.
            if (position >= itemCount - 5)
                listener.onBottomReached()
        } }
    }
}
