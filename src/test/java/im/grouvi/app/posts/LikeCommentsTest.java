/*
 * Drives one post's like button and its comments through the Posts helpers, checking both the
 * counter on screen and the StandInServer store's message row. The like is tapped, then unliked.
 * Next the reader is added to the likers by hand so that a like meets one the server already
 * holds, and the row is removed so that the unlike is refused. Finally the comment button opens
 * the comments chat, and a typed comment must reach the store. counter reads the like count off
 * the button.
 */
package im.grouvi.app.posts;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.ChatItem;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.PostActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LikeCommentsTest extends Posts {

    @Test
    public void likeShowsAtOnceAndRollsBackOnErrorAndCommentsOpenTheCommentsGroup() throws Exception {
        Map<String, Object> reader = start(1);
        PostActivity screen = openNewest();
        View like = screen.findViewById(R.id.like_button);
        Map<String, Object> row = server.store.get("messages", 1L);
        // computeIfAbsent gives the row a liker_ids list if it lacks one, and the awaits below
        // read this same list object, so the server's likes and unlikes must show up in it.
        List<?> likers = (List<?>) row.computeIfAbsent("liker_ids", k -> new java.util.ArrayList<>());

        tap(like);
        // This is checked after only tap's 200 ms of idling and before any await, so the counter
        // must change before the server's answer is waited for.
        assertEquals("1", counter(like));
        await(() -> likers.contains(reader.get("id")));
        tap(like);
        await(() -> likers.isEmpty());

        // A like the server already holds (422 user_id_has_already_been_taken) counts as done.
        @SuppressWarnings("unchecked")
        List<Object> held = (List<Object>) likers;
        held.add(reader.get("id"));
        tap(like);
        await(() -> "1".equals(counter(like)));
        // idle keeps polling for 500 ms of wall time, so a late rollback of the held like would
        // fail the next assertion.
        idle(500);
        assertEquals("1", counter(like));

        // An unlike the server refuses (the post is gone) is rolled back.
        server.store.remove("messages", 1L);
        tap(like);
        // With the row gone the unlike still shows 0 at once, and the await then expects the
        // refused call to bring the count back to 1.
        assertEquals("0", counter(like));
        await(() -> "1".equals(counter(like)));
        server.store.insert("messages", row);

        // Comments: the post's comments group opens, empty, with the editor.
        tap(screen.findViewById(R.id.comment_button));
        // This waits until a started activity is queued, so Screens.follow has one to open.
        await(() -> org.robolectric.Shadows.shadowOf(screen.getApplication()).peekNextStartedActivity() != null);
        Activity chat = Screens.follow(screen);
        assertTrue(chat.findViewById(R.id.empty_comments_group_view).isShown());

        // A typed comment reaches the server, and the comments chat shows it sent.
        ((EditText) chat.findViewById(R.id.message)).setText("nice post");
        tap(chat.findViewById(R.id.send_button));
        List<ChatItem> comments = ((AbstractChatActivity) chat).getChatViewModel().getItems();
        // A nonzero server id is taken as sent, and that id is then the key of the comment's row
        // in the messages store.
        await(() -> comments.get(0).getMessage().getServerId() != 0);
        Map<?, ?> comment = server.store.get("messages", comments.get(0).getMessage().getServerId());
        assertEquals("nice post", ((Map<?, ?>) comment.get("data")).get("text"));
    }

    static String counter(View button) {
        TextView text = button.findViewById(R.id.counter_text);
        // A hidden counter reads as "0" whatever text it holds, so a hidden count and a zero count
        // compare alike.
        return text.isShown() ? text.getText().toString() : "0";
    }
}
