/*
 * List divider that draws the app's line_divider drawable.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v7.widget.DividerItemDecoration

import im.grouvi.app.App
import im.grouvi.app.R

class DividerLineItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {

    init {
        val dividerDrawable = App.d(R.drawable.line_divider)
        // If the drawable can't be loaded, the default divider stays.
        if (dividerDrawable != null) {
            setDrawable(dividerDrawable)
        }
    }
}
