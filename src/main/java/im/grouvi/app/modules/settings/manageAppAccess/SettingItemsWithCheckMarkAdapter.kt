/*
 * A RecyclerView adapter that draws each AccessItem as a row with its title, a check mark only
 * when the item is checked, and a divider under every row but the last. A tap anywhere on a row's
 * wrapper reports that row's item to the listener. The caller owns the list.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAccess.AppAccessModule.AccessItem

class SettingItemsWithCheckMarkAdapter(
        var listener: SelectItemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The default setter does not notify the adapter, so whoever assigns a new list must also call
     * a notify method.
     */
    var items: List<AccessItem> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemWithCheckMarkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_setting_item_with_check_mark,
                parent, false)
        return ItemWithCheckMarkViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemWithCheckMarkViewHolder)?.apply {
            val item = items[position]
            // With three items, positions 0 and 1 get a divider and position 2, the last row, does
            // not.
            val hasBottomDivider = position < items.size - 1
            // The lambda captures this binding's item, and each rebind replaces the click
            // listener, so a recycled view never reports its old item.
            bind(item.title, item.checked, hasBottomDivider) {
                listener.onItemSelected(item)
            }
        }
    }

    interface SelectItemListener {
        fun onItemSelected(item: AccessItem)
    }

    inner class ItemWithCheckMarkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_title)
        val currentIndicator: ImageView = view.findViewById(R.id.current_indicator)
        val bottomDividerLine: View = view.findViewById(R.id.bottom_divider_line)
        val itemWrapper: View = view.findViewById(R.id.item_wrapper)

        /**
         * title is a string resource id, not text, because setText(Int) looks the string up in
         * resources.
         */
        fun bind(title: Int, isCurrent: Boolean, hasBottomDivider: Boolean, onClick: () -> Unit) {
            this.title.setText(title)

            // GONE rather than INVISIBLE, so hidden indicators and dividers take up no space in
            // the row.
            currentIndicator.visibility = if (isCurrent) View.VISIBLE else View.GONE
            bottomDividerLine.visibility = if (hasBottomDivider) View.VISIBLE else View.GONE

            itemWrapper.setOnClickListener { onClick() }
        }
    }
}
