/*
 * A menu item shown by its title alone; action defaults to null.
 */
package im.grouvi.app.entity

class OnlyTextMenuItem(
    override val action: Action? = null,
    val title: String,
    override val onSelect: () -> Unit
) : OptionMenuItem() {
    override val menuTitle: String
        get() = title
}
