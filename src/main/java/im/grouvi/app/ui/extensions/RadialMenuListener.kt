package im.grouvi.app.ui.extensions

/**
 * Listener for radial menu interactions.
 */
interface RadialMenuListener {
    /**
     * Paired with onRadialMenuDismiss for the menu's show and dismiss.
     */
    fun onRadialMenuShow()

    fun onRadialMenuDismiss()
}
