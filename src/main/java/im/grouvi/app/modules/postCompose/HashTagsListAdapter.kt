/*
 * Feeds the hashtag list to a RecyclerView. Every row is a HashTagItemViewHolder that shares the
 * one listener, and rows bind from the public items list. Callers replace or edit that list and
 * then must call a notify method.
 */
package im.grouvi.app.modules.postCompose

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class HashTagsListAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onItemClick(position: Int)
    }

    /**
     * Replaced or edited from outside the adapter. The row count is read straight from its size.
     */
    var items : MutableList<HashTagItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(HashTagItemViewHolder.layoutResourceId, parent,false)
        return HashTagItemViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Holders of other types stay unbound, but only this holder type is ever created above.
        if (holder is HashTagItemViewHolder) {
            val item = items[position]
            holder.bind(item)
        }

    }

}
