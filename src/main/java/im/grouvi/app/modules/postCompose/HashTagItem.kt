/*
 * Holds one hashtag title and a selection flag that toggle flips in place.
 */
package im.grouvi.app.modules.postCompose

data class HashTagItem(
        val title: String = "",
        var selected: Boolean = false

) {

    fun toggle() {
        selected = !selected
    }
}
