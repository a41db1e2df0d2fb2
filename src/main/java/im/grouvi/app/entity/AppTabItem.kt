package im.grouvi.app.entity

import im.grouvi.app.helpers.AppHelper

sealed class AppTabItem {
    class PostsTab : AppTabItem()
    class GroupsTab : AppTabItem()
    class DirectsTab : AppTabItem()
    class SettingsTab : AppTabItem()

    // When the posts tab is shown it takes position 0 and shifts the others by one
    val tabPosition: Int get() {
        /**
         * Read on every access, so positions follow the current setting. With posts shown,
         * Settings is at 3; without them, at 2.
         */
        val showingHomeTab = AppHelper.isAppPostsEnabled
        return when (this) {
            is PostsTab -> 0
            is GroupsTab -> 0 + if (showingHomeTab) 1 else 0
            is DirectsTab -> 1 + if (showingHomeTab) 1 else 0
            is SettingsTab -> 2 + if (showingHomeTab) 1 else 0
        }
    }
}
