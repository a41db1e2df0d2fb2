/*
 * Single callback asking the implementer to open a location picker.
 */
package im.grouvi.app.listeners

interface CreateGroupListener {
    fun openLocationPicker()
}
