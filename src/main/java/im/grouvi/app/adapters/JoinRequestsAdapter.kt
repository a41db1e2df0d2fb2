/*
 * Lists pending join requests, or shows a single progress row while the request list is empty.
 * Each request row passes user taps and accept or decline decisions back to the view model. Rows
 * for requests that are still being processed are bound with a flag the holder receives.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.JoinRequestViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.viewmodels.JoinRequestsViewModel

class JoinRequestsAdapter(private val viewModel: JoinRequestsViewModel): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeRequest = 0
    private val typeProgress = 1

    /**
     * An empty list still yields one row, the progress row.
     */
    override fun getItemCount() = if (viewModel.requests.isEmpty()) 1 else viewModel.requests.size

    override fun getItemId(position: Int): Long {
        return if (viewModel.requests.isEmpty()) {
            // The lone progress row gets Long.MAX_VALUE as its id; request rows use the request's
            // own id.
            Long.MAX_VALUE
        } else {
            viewModel.requests[position].id
        }
    }

    override fun getItemViewType(position: Int) = if (viewModel.requests.isEmpty()) typeProgress else typeRequest

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            typeRequest ->
                JoinRequestViewHolder(inflater.inflate(JoinRequestViewHolder.layoutResourceId, parent, false),
                    { viewModel.onUserClick(it) },
                    { id, isAccepted -> viewModel.processRequest(id, isAccepted) })

            else ->
                LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is JoinRequestViewHolder -> {
                val request = viewModel.requests[position]
                // The flag is true while this request's id is in processingRequestIds.
                holder.bindView(request, viewModel.processingRequestIds.contains(request.id))
            }
        }
    }
}
