/*
 * Holds pixel dimensions; thumb scales to 240 wide and keeps the aspect ratio, so 480x320 becomes
 * 240x160.
 */
package im.grouvi.app.helpers

data class Size(
        val width : Int,
        val height : Int
) {
    fun thumb() : Size {
        return Size(240, (height / (width / 240f)).toInt())
    }
}
