/*
 * Carries one media message's width, its bottom time layout and status icon, and the isMine flag.
 */
package im.grouvi.app.ui.extensions

import android.graphics.drawable.Drawable
import android.text.StaticLayout

class SingleMediaParams(
    val messageWidth: Int = 0,
    val bottomTimeLayout: StaticLayout? = null,
    val bottomTimeStatusIcon: Drawable? = null,
    val isMine: Boolean = false
)
