/*
 * Holds avatar display data, and derives its color from the id.
 */
package im.grouvi.app.ui.extensions

import im.grouvi.app.helpers.ColorHelper

data class AvatarInfo(val title: String, var avatarThumb: String? = null, val id: Long){
    val colorResId: Int
        get() = ColorHelper.colorForId(id)
}
