/*
 * Holds the post text side margin: 16dp, converted to pixels.
 */
package im.grouvi.app

import im.grouvi.app.helpers.LayoutHelper

object PostTheme {
    val textHorizontalMarginPixels = LayoutHelper.dp(16f)
}
