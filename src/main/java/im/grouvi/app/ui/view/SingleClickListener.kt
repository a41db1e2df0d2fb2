/*
 * A click listener that calls onSingleClick only when SingleClickManager allows it, which drops
 * rapid repeat taps.
 */
package im.grouvi.app.ui.view

import android.view.View

abstract class SingleClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        if (SingleClickManager.canBeClicked()) {
            onSingleClick(view)
        }
    }

    abstract fun onSingleClick(view: View)
}
