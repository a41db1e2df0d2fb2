/*
 * Single callback that reports the position of a clicked item.
 */
package im.grouvi.app.listeners

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
