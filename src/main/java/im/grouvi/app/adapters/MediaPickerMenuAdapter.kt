/*
 * Shows action menu items as rows with a tinted icon and a text label. A tap on a row's wrapper
 * reports the holder's current position, and the bound callback maps it back to the action in
 * actions and passes that to the listener. Both actions and listener can be replaced from outside
 * and are read when a row is bound or tapped.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.entity.DynamicActionMenuItem
import im.grouvi.app.helpers.LayoutHelper

class MediaPickerMenuAdapter(listener: ClickMenuItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The click callback reads this field when the tap happens, so assigning a new listener also
     * applies to rows that are already bound.
     */
    var listener: MediaPickerMenuAdapter.ClickMenuItemListener = listener
    var actions: List<DynamicActionMenuItem> = emptyList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ActionViewHolder).bind(actions[position]) { i ->
            listener.onItemClick(actions[i])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.media_picker_menu_item, parent, false)
        return ActionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var icon: ImageView = itemView.findViewById(R.id.bottom_action_item_icon)
        internal var text: TextView = itemView.findViewById(R.id.bottom_action_item_text)
        internal var wrapper: LinearLayout = itemView.findViewById(R.id.wrapper_layout)

        fun bind(item: DynamicActionMenuItem, onClick: ((Int) -> Unit)? = null) {
           // The icon is set from the action's icon resource, and cleared when it has none.
           item.action.iconResId?.let {
               // The action keyed "send" gets a blue tint and all others a grey one.
               val color = if (item.action.key == "send") R.color.blue else R.color.grey
               val drawable = LayoutHelper.getTintedDrawable(it, color)
               icon.setImageDrawable(drawable)
           } ?: icon.setImageDrawable(null)

            text.text = item.action.text
            // A new click listener is set on each bind, replacing the one from the row's previous
            // item.
            wrapper.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition is NO_POSITION while the row is removed or waiting for a
                    // layout update, and such taps are dropped.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        onClick?.invoke(adapterPosition)
                }
            })

        }
    }


    interface ClickMenuItemListener {
        fun onItemClick(item: DynamicActionMenuItem)
    }
}
