/*
 * Checks that edit mode on the post categories screen saves the categories left ticked. The reader
 * follows all three categories, unticks sport and confirms with OK. The reader's membership
 * hashtags and the list must then both show news and tech. openCategories reaches the screen from
 * the feed toolbar, and rows collects the titles of the rows on screen.
 */
package im.grouvi.app.posts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.support.v7.widget.Toolbar;

import standin.Rows;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.PostCategoriesActivity;
import im.grouvi.app.ui.fragments.PostsFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends Posts {

    @Test
    public void followsTheCategoriesLeftTickedInEditMode() throws Exception {
        Map<String, Object> reader = start(0, "news", "sport", "tech");
        PostCategoriesActivity screen = openCategories(postsTab());
        RecyclerView list = screen.findViewById(kg.jia.R.id.recycler_view);
        await(() -> rows(list).equals(List.of("news", "sport", "tech")));

        shadowOf(screen).clickMenuItem(R.id.edit_button);
        await(() -> list.getChildAt(0).findViewById(R.id.checkbox).isShown());
        // The second row is sport, and tapping it in edit mode unticks it.
        tap(list.getChildAt(1).findViewById(R.id.category_wrapper));
        shadowOf(screen).clickMenuItem(R.id.ok_button);

        // The ticked categories are saved as hashtags on the reader's membership in the posts
        // group.
        Map<String, Object> membership = Rows.membershipOf(server.store, (Long) reader.get("id"), Rows.POSTS_GROUP_ID);
        await(() -> List.of("news", "tech").equals(membership.get("hashtags")));
        await(() -> rows(list).equals(List.of("news", "tech")));
    }

    /** The feed's menu icon (the toolbar's navigation button) opens the categories. */
    static PostCategoriesActivity openCategories(PostsFragment tab) {
        Toolbar toolbar = toolbar(tab);
        // Taps every ImageButton child of the toolbar, and the navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                tap(toolbar.getChildAt(i));
            }
        }
        return (PostCategoriesActivity) Screens.follow(tab.getActivity());
    }

    static List<String> rows(RecyclerView list) {
        List<String> rows = new java.util.ArrayList<>();
        // Reads only children currently laid out, skipping any without a title view, so the result
        // is the titles of the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                rows.add(((android.widget.TextView) title).getText().toString());
            }
        }
        return rows;
    }
}
