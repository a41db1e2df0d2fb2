/*
 * Menu item whose title is read from its Action on each access.
 */
package im.grouvi.app.entity

class ActionMenuItem(override val action: Action, override val onSelect: () -> Unit) : OptionMenuItem() {
    override val menuTitle: String
        get() = action.getText()
}
