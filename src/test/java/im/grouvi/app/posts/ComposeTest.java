/*
 * The app owner publishes a YouTube post from the feed's compose menu item. The test checks that a
 * bad link shows the invalid-URL error and that a watch URL shows a preview. It then picks the
 * second hashtag and confirms. The stored post must carry only sport, and the feed's first title
 * must be the URL.
 */
package im.grouvi.app.posts;

import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import standin.Rows;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.modules.postCompose.PostComposeActivity;
import im.grouvi.app.ui.fragments.PostsFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ComposeTest extends Posts {

    @Test
    public void theAppOwnerPublishesAYoutubePostWithAHashtag() throws Exception {
        serve(1, "news", "sport");
        SignIn.as(server, owner);
        PostsFragment tab = postsTab();
        // Waits until the compose item is visible, then triggers it through the toolbar menu.
        await(() -> toolbar(tab).getMenu().findItem(R.id.compose_button).isVisible());
        toolbar(tab).getMenu().performIdentifierAction(R.id.compose_button, 0);
        PostComposeActivity screen = (PostComposeActivity) Screens.follow(tab.getActivity());
        EditText url = screen.findViewById(R.id.video_url);
        TextView error = screen.findViewById(R.id.error_text);

        url.setText("not a link");
        // Text that is not a YouTube link must show this error; the watch URL on the next line
        // must hide it and show the preview.
        await(() -> error.isShown() && error.getText().toString().equals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.post_compose_error_invalid_youtube_url)));
        url.setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        await(() -> screen.findViewById(R.id.video_preview).isShown() && !error.isShown());

        RecyclerView hashtags = screen.findViewById(R.id.recycler_view);
        await(() -> hashtags.getChildCount() == 2);
        // serve offered two hashtags, and the second child is sport, the one the post must carry.
        tap(hashtags.getChildAt(1));
        shadowOf(screen).clickMenuItem(R.id.ok_button);
        await(screen::isFinishing);

        List<Map<String, Object>> posts = server.store.where("messages", m -> m.get("channel_id").equals(Rows.POSTS_GROUP_ID));
        // The last posts-channel message in the store is taken as the new post.
        Map<String, Object> post = posts.get(posts.size() - 1);
        assertEquals(List.of("sport"), post.get("hashtags"));
        // The feed's first title must be the video URL.
        await(() -> !titles(list(tab)).isEmpty() && titles(list(tab)).get(0).equals("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
    }
}
