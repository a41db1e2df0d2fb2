/*
 * Admin settings screen with three rows that open the post, category and article-author management
 * modules. Each view is looked up as nullable and its listener is attached with a safe call, so a
 * row missing from the layout is skipped instead of crashing.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule

class SettingsManagePostsActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_manage_posts)

        setToolbarTitle(R.string.settings_admin_posts_title)

        findViewById<View?>(kg.jia.R.id.setting_manage_posts)?.setOnClickListener {
            ManagePostsModule.start(this, false)
        }

        findViewById<View?>(R.id.setting_manage_categories)?.setOnClickListener {
            ManageCategoriesModule.start(this)
        }

        findViewById<View?>(R.id.setting_app_authors)?.setOnClickListener {
            ArticleAuthorsModule.start(this)
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsManagePostsActivity::class.java)
            context.startActivity(intent)
        }
    }

}
