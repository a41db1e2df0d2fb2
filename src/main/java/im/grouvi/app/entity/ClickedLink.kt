/*
 * Mutable holder for one link string, which stays null until assigned.
 */
package im.grouvi.app.entity

class ClickedLink {
    var link: String? = null
}
