/*
 * Tests the admin screens for posts, categories and article authors through their views. Posts are
 * seeded with PostRoutes, and each is published under a hashtag that later shows up as a category.
 * Each screen is reached through open, which clicks a row of SettingsManagePostsActivity and
 * follows the activity it starts. Checks wait for fields of the server's stored rows to change or
 * compare the class name of the activity last started.
 */
package im.grouvi.app.admin;

import android.app.Activity;
import android.widget.CheckBox;

import standin.PostRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsActivity;
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesActivity;
import im.grouvi.app.modules.settings.managePosts.ManagePostsActivity;
import im.grouvi.app.ui.activities.AddUserActivity;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.SettingsManagePostsActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The posts row of the admin's settings: posts, their categories and the article authors. */
public class PostsAdminTest extends AppTest {

    @Test
    public void anAdminViewsSearchesAndDeletesPosts() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Admins.signIn(server, "owner");
        // Both articles are published by the signed-in owner under the news hashtag.
        PostRoutes.publish(server, me, PostRoutes.article(server, "Spring is here"), "news");
        Map<String, Object> autumn = PostRoutes.publish(server, me, PostRoutes.article(server, "Autumn notes"), "news");
        Activity posts = open(R.id.setting_manage_posts);
        assertTrue(posts instanceof ManagePostsActivity);

        // Clicking a post opens a sheet of actions; every action in this test needs its own click
        // on the row first.
        Admins.row(posts, "Autumn notes").findViewById(R.id.post_wrapper).performClick();
        Admins.choose(posts, posts.getString(R.string.settings_admin_posts_manage_posts_bottom_sheet_view_post));
        assertEquals(PostActivity.class.getName(), Admins.started());
        Admins.row(posts, "Autumn notes").findViewById(R.id.post_wrapper).performClick();
        Admins.choose(posts, posts.getString(R.string.chat_context_menu_delete));
        // The deletion is first awaited in the stored post, then in the list, which must drop the
        // row as well.
        Screens.await(() -> Boolean.TRUE.equals(autumn.get("is_deleted")));
        Screens.await(() -> !Screens.texts(posts.findViewById(R.id.recycler_view)).contains("Autumn notes"));

        posts.onOptionsItemSelected(new RoboMenuItem(R.id.search_button));
        // The options menu opens a separate search screen; the query spring is lowercase while the
        // title is not, and reaching the row is the check.
        Activity search = Screens.follow(posts);
        Screens.search(search, "spring");
        Admins.row(search, "Spring is here");
    }

    @Test
    public void anAdminTurnsOnACategory() throws Exception {
        StandInServer server = StandInServer.start();
        Rows.user(server.store, "Editor", null, "996700200209", null);
        // The posts group starts with news as its only hashtag, so news is ticked; sport comes
        // only from the published post and starts unticked.
        server.store.get("channels", Rows.POSTS_GROUP_ID).put("hashtags", List.of("news"));
        Map<String, Object> me = Admins.signIn(server, "owner");
        PostRoutes.publish(server, me, PostRoutes.article(server, "Match day"), "sport");
        Activity categories = open(R.id.setting_manage_categories);
        assertTrue(categories instanceof ManageCategoriesActivity);

        assertTrue(((CheckBox) Admins.row(categories, "news").findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) Admins.row(categories, "sport").findViewById(R.id.checkbox)).isChecked());
        // Clicking the sport row ticks it, and the ok button saves the selection; List.equals is
        // order-sensitive, so the stored hashtags must be news then sport.
        Admins.row(categories, "sport").findViewById(R.id.category_wrapper).performClick();
        categories.onOptionsItemSelected(new RoboMenuItem(R.id.ok_button));
        Screens.await(() -> List.of("news", "sport").equals(
                server.store.get("channels", Rows.POSTS_GROUP_ID).get("hashtags")));
    }

    @Test
    public void anAdminOpensAnAuthorsProfileAndEditsAnUnregisteredAuthor() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Admins.signIn(server, "owner");
        PostRoutes.publish(server, me, PostRoutes.article(server, "Spring is here"), "news");
        // Uma is flagged unregistered; her row's action button opens AddUserActivity, while a
        // click on the signed-in owner's row opens her profile.
        Rows.user(server.store, "Uma", "Writer", "996700300300", null).put("unregistered", true);
        Activity authors = open(R.id.setting_app_authors);
        assertTrue(authors instanceof ArticleAuthorsActivity);

        Admins.row(authors, "Olga").findViewById(R.id.item_wrapper).performClick();
        assertEquals(ProfileActivity.class.getName(), Admins.started());
        Admins.row(authors, "Uma").findViewById(R.id.action_button).performClick();
        assertEquals(AddUserActivity.class.getName(), Admins.started());
    }

    /** The screen that the row of the posts settings opens. */
    private static Activity open(int row) {
        SettingsManagePostsActivity settings = Admins.open(SettingsManagePostsActivity.class);
        settings.findViewById(row).performClick();
        return Screens.follow(settings);
    }
}
