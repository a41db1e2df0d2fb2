/*
 * Pages one category's feed by its counted serials. The test publishes 25 sport posts and one news
 * post after an event message, then opens sport from the categories screen. It expects a first
 * page of 20, newest first, kept across recreation. loadMore then has to bring the rest with no
 * post repeated and the oldest last.
 */
package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.RecyclerView;

import standin.Rows;
import standin.Store;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.Post;
import im.grouvi.app.ui.activities.PostCategoriesActivity;
import im.grouvi.app.ui.activities.PostCategoryActivity;
import im.grouvi.app.viewmodels.PostCategoryViewModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CategoryTest extends Posts {

    @Test
    public void oneCategoryPagesByCountedSerialAndKeepsItsPageOnRotation() throws Exception {
        serve(0, "sport", "news");
        // An event in the posts channel puts its serials one ahead of the counted serials.
        Rows.message(server.store, Rows.POSTS_GROUP_ID, "EventMessage", owner, null, Store.row("name", "joined"));
        for (int i = 1; i <= 25; i++) {
            publish("Sport " + i, "sport");
        }
        publish("News 1", "news");
        SignIn.newUser(server, "Reader", "996700000002");
        PostCategoriesActivity categories = CategoriesTest.openCategories(postsTab());
        RecyclerView rows = categories.findViewById(kg.jia.R.id.recycler_view);
        await(() -> CategoriesTest.rows(rows).contains("sport"));
        // The sport row is found by its title's index among the rows.
        tap(rows.getChildAt(CategoriesTest.rows(rows).indexOf("sport")).findViewById(R.id.category_wrapper));

        PostCategoryActivity screen = (PostCategoryActivity) Screens.follow(categories);
        PostCategoryViewModel category = ViewModelProviders.of(screen).get(PostCategoryViewModel.class);
        // A page holds 20 posts, newest first: Sport 25 down to Sport 6.
        await(() -> category.getPosts().size() == 20);
        assertEquals("Sport 25", category.getPosts().get(0).getTitle());

        // Turning the device keeps the page it has.
        screen.recreate();
        // Idling after recreate gives any reload time to happen; the count must still be 20.
        idle(1000);
        assertEquals(20, category.getPosts().size());

        category.loadMore();
        await(() -> category.getPosts().size() >= 25);
        // The extra idle lets any second load arrive, and 25 distinct server ids show no post came
        // twice, with Sport 5 down to Sport 1 after the first page.
        idle(500);
        assertEquals(25, category.getPosts().stream().map(Post::getServerId).distinct().count());
        assertEquals("Sport 1", category.getPosts().get(24).getTitle());
    }
}
