/*
 * Message search whose menus hold the base actions plus a Bookmark action appended last, handled
 * by onBookmark.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.ContentMessage

class SearchMessagesViewModel : BaseSearchMessagesViewModel() {

    override fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
        val items = super.getMenuItems(message).toMutableList()

        items.add(ActionMenuItem(Action.Bookmark, { this.onBookmark(message) }))

        return items
    }
}
