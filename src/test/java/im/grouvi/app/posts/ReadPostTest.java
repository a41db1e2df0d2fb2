/*
 * Opens the newest of three posts as a signed-in reader and checks its title and its first text
 * block. It then waits until the server's message row lists the reader among its viewers.
 */
package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;

import im.grouvi.app.entity.post.PostBlockText;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.viewmodels.PostViewModel;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReadPostTest extends Posts {

    @Test
    public void readsAnArticlePostOpenedFromTheFeedAndCountsOneView() throws Exception {
        Map<String, Object> reader = start(3);
        PostActivity screen = openNewest();
        PostViewModel post = ViewModelProviders.of(screen).get(PostViewModel.class);

        // The title, the views and date line, then the article's paragraph from the articles service.
        await(() -> post.getPostBlockDrawers().size() == 3);
        assertEquals("Post 3", post.getPost().getTitle());
        // Block 0 must be a PostBlockText, and its text is the title plus " text", as
        // Posts.publish builds it.
        assertEquals("Post 3 text", ((PostBlockText) post.getPost().getArticle().getBlocks().get(0)).getText());
        Map<String, Object> row = server.store.get("messages", post.getPost().getServerId());
        // getOrDefault covers a row with no viewer_ids yet, so the await keeps polling rather than
        // failing on null.
        await(() -> ((List<?>) row.getOrDefault("viewer_ids", List.of())).contains(reader.get("id")));
    }
}
