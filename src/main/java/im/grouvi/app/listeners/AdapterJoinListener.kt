/*
 * Two callbacks that pass a list position, one for joining and one for a group.
 */
package im.grouvi.app.listeners

interface AdapterJoinListener {
    fun onJoinClick(position: Int)
    fun onGroupClick(position: Int)
}
