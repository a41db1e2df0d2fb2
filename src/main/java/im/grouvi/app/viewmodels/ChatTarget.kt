/*
 * A chat position given by serial and offset, optionally highlighted.
 */
package im.grouvi.app.viewmodels

data class ChatTarget(val serial: Long, val offset: Int, val highlight: Boolean = false)
