/*
 * Publishes a post titled Cooking tips besides two numbered posts, opens post search from the
 * Posts tab toolbar, and types into its SearchView. A two-character query must show the
 * minimum-symbols message. A three-character query must list only the matching post, and tapping
 * it opens a PostActivity showing that title.
 */
package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.ui.activities.PostSearchActivity;
import im.grouvi.app.ui.fragments.PostsFragment;
import im.grouvi.app.viewmodels.PostViewModel;

import org.junit.Test;

public class SearchTest extends Posts {

    @Test
    public void searchFindsPostsFromThreeCharactersAndOpensOne() throws Exception {
        start(2);
        publish("Cooking tips");
        PostsFragment tab = postsTab();
        toolbar(tab).getMenu().performIdentifierAction(R.id.search_button, 0);
        PostSearchActivity screen = (PostSearchActivity) Screens.follow(tab.getActivity());
        android.support.v7.widget.Toolbar bar = screen.findViewById(R.id.toolbar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.search).getActionView();
        RecyclerView list = screen.findViewById(kg.jia.R.id.posts_recyclerview);

        // setQuery with submit false only changes the text, so the search must react to typing,
        // not to submitting.
        search.setQuery("co", false);
        await(() -> Screens.texts(list).contains(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.main_posts_search_min_symbols)));
        search.setQuery("coo", false);
        // "coo" matches Cooking tips but neither Post 1 nor Post 2, so the list must hold exactly
        // that one title.
        await(() -> titles(list).equals(java.util.List.of("Cooking tips")));

        tap(list.getChildAt(0).findViewById(R.id.post_wrapper));
        PostActivity post = (PostActivity) Screens.follow(screen);
        PostViewModel opened = ViewModelProviders.of(post).get(PostViewModel.class);
        await(() -> opened.getPost() != null && "Cooking tips".equals(opened.getPost().getTitle()));
    }
}
