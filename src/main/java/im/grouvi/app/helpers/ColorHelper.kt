/*
 * Maps numeric ids to stable colors taken from two palette arrays, which are loaded from resources
 * when the object is first used. The same index is used for both palettes, so each gradient pairs
 * matching light and dark entries.
 */
package im.grouvi.app.helpers

import android.graphics.drawable.GradientDrawable

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R

object ColorHelper {

    private val colorsArray: IntArray = App.instance.resources.getIntArray(R.array.color_palette_darker)
    private val lightColorsArray: IntArray = App.instance.resources.getIntArray(R.array.color_palette)

    val unregisteredUserColor: Int = App.c(R.color.unregistered_user)

    fun colorForId(id: Long): Int = colorsArray[getColorIndex(id)]

    fun gradientDrawable(id: Long): GradientDrawable {
        val colorIndex = getColorIndex(id)
        val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(lightColorsArray[colorIndex], colorsArray[colorIndex]))
        drawable.cornerRadius = 0.0F
        return drawable
    }

    /**
     * Id 0 gets a fixed index. Other ids wrap around the darker palette, so id 23 with 10 colors
     * gives index 3. The light palette needs at least as many entries as the darker one.
     */
    private fun getColorIndex(id: Long): Int =
            if (id == 0L) Constants.DELETED_USER_COLOR_INDEX else (id % colorsArray.size).toInt()
}
