/*
 * Base for menu entries: menuTitle defaults to an empty string, and subclasses supply a possibly
 * null select callback and an Action.
 */
package im.grouvi.app.entity

abstract class OptionMenuItem {

    open val menuTitle: String = ""
    abstract val onSelect: Function0<Unit>?

    abstract val action: Action?

}
