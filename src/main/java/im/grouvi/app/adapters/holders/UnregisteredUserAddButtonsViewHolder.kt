/*
 * Header row of the add-user list with two blue setting buttons and a title above the added
 * contacts. Each button forwards its click to an optional constructor callback, and a missing
 * callback makes the tap do nothing. bind only shows or hides the title.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.SettingItemWithArrowView

class UnregisteredUserAddButtonsViewHolder(itemView: View,
                                           private val onAddManuallyClick: (() -> Unit)? = null,
                                           private val onAddFromAddressBookClick: (() -> Unit)? = null)
  : RecyclerView.ViewHolder(itemView) {

  companion object {
    val layoutResourceId = R.layout.settings_add_user_top_add_buttons_view_holder
  }

  private var addManuallyBtn: SettingItemWithArrowView = itemView.findViewById<SettingItemWithArrowView>(R.id.setting_add_manually)
  private var addFromAddressBookBtn: SettingItemWithArrowView = itemView.findViewById<SettingItemWithArrowView>(R.id.setting_add_from_address_book)
  private var listTitle: View = itemView.findViewById(R.id.added_contacts_title)

  init {
    addManuallyBtn.setTitleColor(R.color.blue)
    addFromAddressBookBtn.setTitleColor(R.color.blue)
    addManuallyBtn.setOnClickListener({
      onAddManuallyClick?.invoke()
    })
    addFromAddressBookBtn.setOnClickListener({
      onAddFromAddressBookClick?.invoke()
    })
  }

  /**
   * Passing true hides the title with GONE, so it also takes no space, and false shows it.
   */
  fun bind(hideTitle: Boolean) {
    listTitle.visibility = if (hideTitle) {
      View.GONE
    } else {
      View.VISIBLE
    }
  }
}
