/*
 * Applies a FragmentToolbar config to the toolbar found inside a fragment's root view.
 * prepareToolbar looks up the toolbar and title views by id. It then sets the navigation button,
 * the title text and the inflated menu, each only when its value is not -1, and finally attaches
 * click listeners to menu items. Nothing happens when resId is NO_TOOLBAR.
 */
package im.grouvi.app.ui.extensions

import android.graphics.PorterDuff
import android.support.annotation.DrawableRes
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.LayoutHelper

class FragmentToolbarManager(
    private val builder: FragmentToolbar,
    private val container: View
) {
    fun prepareToolbar() {
        if (builder.resId != FragmentToolbar.NO_TOOLBAR) {
            val toolbar = container.findViewById(builder.resId) as Toolbar
            // The as? cast turns a missing or non-TextView title view into null, and the title
            // step is then skipped.
            val toolbarTitle = container.findViewById(builder.titleResId) as? TextView

            if (builder.navigationButtonRes != -1) {
                addNavigationButton(toolbar, builder.navigationButtonRes, builder.onNavigationButtonClick)
            }
            if (builder.title != -1 && toolbarTitle != null) {
                toolbarTitle.setText(builder.title)
            }

            if (builder.menuId != -1) {
                toolbar.inflateMenu(builder.menuId)
                val menu = toolbar.menu
                LayoutHelper.tintMenuIcons(menu)
            }

            if (builder.menuItems.isNotEmpty() && builder.menuClicks.isNotEmpty()) {
                val menu = toolbar.menu
                // Listeners are assigned by position: the id at index 0 gets the listener at index
                // 0, and so on. Items are looked up in the toolbar's current menu, which includes
                // the menuId inflated above.
                var i = 0
                for (id in builder.menuItems) {
                    val item = menu.findItem(id) as MenuItem
                    item.setOnMenuItemClickListener(builder.menuClicks[i++])
                }
            }
        }
    }

    private fun addNavigationButton(fragmentToolbar: Toolbar, @DrawableRes navigationIconRes: Int, onNavigationIconClick: () -> Unit) {
        // mutate() gives this drawable its own state, so the grey filter does not change other
        // drawables loaded from the same resource.
        val navigationIcon = App.d(navigationIconRes)?.apply { mutate() }
        navigationIcon?.setColorFilter(App.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
        fragmentToolbar.navigationIcon = navigationIcon
        fragmentToolbar.setNavigationOnClickListener { onNavigationIconClick() }
    }
}
