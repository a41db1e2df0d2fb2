/*
 * Holds the settings for a fragment's toolbar: the toolbar and title view ids, a title string, a
 * menu, a navigation icon with its click action, and menu item ids paired with click listeners.
 * The nested Builder collects these step by step, and build() hands them to the constructor. Any
 * value that is never set stays -1. FragmentToolbarManager later reads the result to set up the
 * views.
 */
package im.grouvi.app.ui.extensions

import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.MenuRes
import android.support.annotation.StringRes
import android.view.MenuItem

class FragmentToolbar(
    @IdRes val resId: Int,
    @IdRes val titleResId: Int,
    @StringRes val title: Int,
    @MenuRes val menuId: Int,
    @DrawableRes val navigationButtonRes: Int,
    var onNavigationButtonClick: () -> Unit,
    val menuItems: List<Int>,
    val menuClicks: List<MenuItem.OnMenuItemClickListener>
    ) {
    companion object {
        /**
         * This equals the Builder's default resId, so a config built without withId is treated as
         * having no toolbar.
         */
        @JvmField
        val NO_TOOLBAR = -1
    }

    class Builder {
        @IdRes private var resId = -1

        @IdRes private var titleResId = -1

        @StringRes
        private var title = -1

        @MenuRes private var menuId = -1

        @DrawableRes private var navigationButtonRes = -1

        private var onNavigationButtonClick : () -> Unit = {}

        /**
         * withMenuItems appends instead of replacing, so repeated calls add up. Ids and listeners
         * are matched by list index later. build() passes these same mutable lists, not copies.
         */
        private val menuItems = mutableListOf<Int>()
        private val menuClicks = mutableListOf<MenuItem.OnMenuItemClickListener>()

        fun withId(@IdRes resId: Int) = apply {
            this.resId = resId
        }

        fun withTitleId(@IdRes resId: Int) = apply {
            this.titleResId = resId
        }

        fun withTitle(title: Int) = apply {
            this.title = title
        }

        fun withNavigationButton(@DrawableRes navigationButtonRes: Int, onNavigationButtonClick: (() -> Unit)) = apply {
            this.navigationButtonRes = navigationButtonRes
            this.onNavigationButtonClick = onNavigationButtonClick
        }

        fun withMenu(@MenuRes menuId: Int) = apply {
            this.menuId = menuId
        }

        fun withMenuItems(menuItems: List<Int>, menuClicks: List<MenuItem.OnMenuItemClickListener>) = apply {
            this.menuItems.addAll(menuItems)
            this.menuClicks.addAll(menuClicks)
        }

        fun build() = FragmentToolbar(
            resId,
            titleResId,
            title,
            menuId,
            navigationButtonRes,
            onNavigationButtonClick,
            menuItems,
            menuClicks
            )
    }
}
