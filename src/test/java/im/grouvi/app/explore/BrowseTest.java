package im.grouvi.app.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.BrowseActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.GroupExploreActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static im.grouvi.app.explore.Explore.group;
import static im.grouvi.app.explore.Explore.next;
import static im.grouvi.app.explore.Explore.showing;
import static im.grouvi.app.explore.Explore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A counter's or keyword's list of groups, opened from the Groups tab's search. */
public class BrowseTest extends AppTest {

    @Test
    public void keywordAndNewGroupsListTheirGroupsAndLeavingResetsNew() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> bob = Explore.user(server, "Bob", null, "996700222222");
        group(server, bob, "Jazz club", "music");
        Map<String, Object> fans = group(server, bob, "Jazz fans", "music");
        Map<String, Object> chess = group(server, bob, "Chess corner", "games");
        SignIn.as(server, me);

        GroupExploreActivity explore = Screens.start(GroupExploreActivity.class, new Intent());
        RecyclerView items = explore.findViewById(R.id.explore_items);
        tap(items, "#music");
        // The explore screen only records the start intent, so the test builds and sets up the
        // BrowseActivity itself from it.
        ActivityController<BrowseActivity> keyword = Robolectric.buildActivity(BrowseActivity.class, next()).setup();
        RecyclerView list = keyword.get().findViewById(R.id.recycler_view);
        List<String> texts = showing(list, "Jazz fans");
        assertTrue(texts.contains("Jazz club"));
        assertFalse(texts.contains("Chess corner"));
        tap(list, "Jazz fans");
        Intent chat = next();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // Whitespace is stripped so the id check holds however the channel JSON is spaced.
        assertTrue(chat.getStringExtra("channel").replaceAll("\\s", "").contains("\"id\":" + fans.get("id")));
        keyword.pause().stop().destroy();

        tap(items, explore.getString(R.string.main_groups_search_new));
        ActivityController<BrowseActivity> fresh = Robolectric.buildActivity(BrowseActivity.class, next()).setup();
        // Waits for the oldest group, which the expected order puts last, so all three rows are
        // shown before their order is checked.
        texts = showing(fresh.get().findViewById(R.id.recycler_view), "Jazz club");
        // Newest first; leaving the list marks them all seen.
        assertTrue(texts.indexOf("Chess corner") < texts.indexOf("Jazz fans"));
        assertTrue(texts.indexOf("Jazz fans") < texts.indexOf("Jazz club"));
        fresh.pause().stop().destroy();
        Screens.await(() -> me.get("new_groups_seen_id") != null);
        assertEquals(Explore.id(chess), me.get("new_groups_seen_id"));
    }
}
