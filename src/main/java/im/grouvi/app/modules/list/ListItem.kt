/*
 * Immutable row data for the list, where subtitle and thumbnail URL are optional.
 */
package im.grouvi.app.modules.list

data class ListItem(
        val id: Int,
        val title: String,
        val subtitle: String?,
        val thumbUrl: String?
)
