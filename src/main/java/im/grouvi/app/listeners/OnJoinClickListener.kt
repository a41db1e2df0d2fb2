/*
 * Callback for a join click that carries the fakeUsername string.
 */
package im.grouvi.app.listeners

interface OnJoinClickListener {
    fun onJoinClick(fakeUsername: String)
}
