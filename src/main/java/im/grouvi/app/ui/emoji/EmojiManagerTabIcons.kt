/*
 * Returns nine drawable ids in a fixed order, matching in count the nine lists built by
 * EmojiManagerCategories; a new list is created on each call.
 */
package im.grouvi.app.ui.emoji

import im.grouvi.app.R

internal object EmojiManagerTabIcons : () -> ArrayList<Int> {

    override fun invoke(): ArrayList<Int> {
        val icons = ArrayList<Int>()
        icons.add(R.drawable.ic_query_builder_black_20dp)
        icons.add(R.drawable.ic_mood_black_20dp)
        icons.add(R.drawable.ic_pets_black_20dp)
        icons.add(R.drawable.ic_free_breakfast_black_20dp)
        icons.add(R.drawable.ic_ball_black_20dp)
        icons.add(R.drawable.ic_directions_car_black_20dp)
        icons.add(R.drawable.ic_wb_incandescent_black_20dp)
        icons.add(R.drawable.ic_symb_black_20dp)
        icons.add(R.drawable.ic_flag_black_20dp)
        return icons
    }
}
