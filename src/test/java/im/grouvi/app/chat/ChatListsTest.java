/*
 * Checks the chat lists in MainActivity's tabs against data seeded on a StandInServer through the
 * Chats and Rows helpers. The Groups tab puts pinned groups first, keeps an unread count per group
 * and a tab badge, shows recommended groups, and offers group creation and exploring. The Directs
 * tab lists direct chats with their last message, plus recommended users. Hidden groups sit behind
 * their own row that opens HiddenMembershipsActivity, where a group can be unhidden, and a long
 * press on a group leads to mute and exit. Each test seeds all its data first and only then signs
 * in as Ann.
 */
package im.grouvi.app.chat;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.Toolbar;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.entity.ChannelItem;
import im.grouvi.app.ui.activities.DirectChatActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.HiddenMembershipsActivity;
import im.grouvi.app.ui.activities.UserExploreActivity;
import im.grouvi.app.ui.fragments.DirectsFragment;
import im.grouvi.app.ui.activities.GroupExploreActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.fragments.GroupsFragment;
import im.grouvi.app.viewmodels.GroupsViewModel;
import im.grouvi.app.viewmodels.MainViewModel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static im.grouvi.app.chat.Chats.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatListsTest extends AppTest {

    @Test
    public void groupsTabListsJoinedGroupsPinnedFirstWithUnreadAndRecommended() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        // Alpha is Bob's public group with Ann as a member. Gamma has no membership for Ann and is
        // marked defined, and the list is expected to show it among the recommended groups.
        Map<String, Object> alpha = Chats.group(server, bob, "Alpha", "_public", ann);
        Chats.group(server, bob, "Gamma", "_public").put("defined", true);
        // Bob's two messages, which Ann has not read, give Alpha an unread count of 2.
        Chats.say(server, bob, alpha, "hello");
        Chats.say(server, bob, alpha, "there");
        // Under three rows the list also shows the recommended groups; the pinned one comes first.
        Rows.membershipOf(server.store, id(ann), Rows.COMMENTS_GROUP_ID).put("pinned", true);
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.GroupsTab());
        GroupsFragment fragment = Chats.fragment(main, GroupsFragment.class);
        List<String> texts = Chats.listShowing(fragment.getView(), "Gamma");
        // Positions in the returned texts give the order: the pinned Comments group must come
        // before Alpha. The texts are included in the failure message.
        assertTrue(texts.toString(), texts.indexOf("Comments") < texts.indexOf("Alpha"));
        List<ChannelItem> items = ViewModelProviders.of(fragment).get(GroupsViewModel.class).getItems();
        // The count is read from the fragment's view model item for Alpha, not from its row text,
        // and must equal Bob's two messages.
        assertEquals(2, items.stream().filter(i -> i.getChannel().getId() == id(alpha)).findFirst().get().getUnreadCount());
        // The tab badge counts the chats with unread messages.
        assertEquals("1", ViewModelProviders.of(main).get(MainViewModel.class).getBadges().get(1));
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // The create_group item must be visible in the Groups tab's toolbar.
        assertTrue(toolbar.getMenu().findItem(R.id.create_group).isVisible());

        // The floating button on the Groups tab must start GroupExploreActivity.
        fragment.getView().findViewById(R.id.fab).performClick();
        assertEquals(GroupExploreActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        Chats.click(fragment.getView(), "Alpha", false);
        GroupChatActivity chat = (GroupChatActivity) Chats.next(main);
        // Opening Alpha from the list must show the chat with its last message, there.
        Chats.message(chat, "there");
    }

    @Test
    public void directsTabListsChatsAndRecommendedUsers() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        // Cid has no direct chat with Ann and is marked defined, so the tab is expected to list
        // him as a recommended user.
        Chats.user(server, "Cid", "996700333333").put("defined", true);
        // The direct chat between Ann and Bob gets Bob's message, which its row shows as the last
        // message.
        Chats.say(server, bob, Rows.direct(server.store, id(ann), id(bob)), "hi ann");
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.DirectsTab());
        DirectsFragment fragment = Chats.fragment(main, DirectsFragment.class);
        List<String> texts = Chats.listShowing(fragment.getView(), "Cid");
        // Bob's row is matched by its exact name, and the message by any text that contains it.
        assertTrue(texts.toString(), texts.contains("Bob") && texts.stream().anyMatch(t -> t.contains("hi ann")));

        // The Directs tab's floating button must start UserExploreActivity instead.
        fragment.getView().findViewById(R.id.fab).performClick();
        assertEquals(UserExploreActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        Chats.click(fragment.getView(), "Bob", false);
        DirectChatActivity chat = (DirectChatActivity) Chats.next(main);
        Chats.message(chat, "hi ann");
    }

    @Test
    public void hiddenGroupIsListedApartAndUnhides() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> alpha = Chats.group(server, Chats.user(server, "Bob", Chats.BOB), "Alpha", "_public", ann);
        Map<String, Object> membership = Rows.membershipOf(server.store, id(ann), id(alpha));
        membership.put("hidden", true);
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.GroupsTab());
        GroupsFragment fragment = Chats.fragment(main, GroupsFragment.class);
        // The hidden row's label is the title followed by the count in parentheses; with one
        // hidden group it ends in " (1)".
        String hiddenRow = main.getString(R.string.main_groups_hidden_groups_title) + " (1)";
        // Alpha must not show in the main list while its membership is hidden.
        assertFalse(Chats.listShowing(fragment.getView(), hiddenRow).contains("Alpha"));
        Chats.click(fragment.getView(), hiddenRow, false);
        HiddenMembershipsActivity hidden = (HiddenMembershipsActivity) Chats.next(main);
        Chats.listShowing(hidden.getWindow().getDecorView(), "Alpha");
        Chats.click(hidden.getWindow().getDecorView(), "Alpha", true);
        // Unhide is reached through the More entry, so the two choices are made in that order.
        Chats.choose(hidden, R.string.main_groups_menu_more);
        Chats.choose(hidden, R.string.main_groups_menu_unhide);
        // The server-side membership must lose its hidden flag.
        Screens.await(() -> !(Boolean) membership.get("hidden"));
        GroupsViewModel hiddenGroups = ViewModelProviders.of(Chats.fragment(hidden, GroupsFragment.class)).get(GroupsViewModel.class);
        // HiddenMembershipsActivity reuses GroupsFragment, and its view model must end up with no
        // items.
        Screens.await(() -> hiddenGroups.getItems().isEmpty());
        // Back in the main Groups tab, Alpha has to be listed again.
        Chats.listShowing(fragment.getView(), "Alpha");
    }

    @Test
    public void longPressMutesThenExitsAGroup() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> alpha = Chats.group(server, Chats.user(server, "Bob", Chats.BOB), "Alpha", "_public", ann);
        Map<String, Object> membership = Rows.membershipOf(server.store, id(ann), id(alpha));
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.GroupsTab());
        GroupsFragment fragment = Chats.fragment(main, GroupsFragment.class);
        Chats.listShowing(fragment.getView(), "Alpha");
        Chats.click(fragment.getView(), "Alpha", true);
        Chats.choose(main, R.string.main_groups_menu_mute);
        // Muting is first checked on the server's membership row, then on the local item for
        // Alpha.
        Screens.await(() -> (Boolean) membership.get("muted"));
        GroupsViewModel groups = ViewModelProviders.of(fragment).get(GroupsViewModel.class);
        Screens.await(() -> groups.getItems().stream().anyMatch(i -> i.getChannel().getId() == id(alpha)
                && i.getMembership().getMuted()));

        Chats.click(fragment.getView(), "Alpha", true);
        Chats.choose(main, R.string.main_groups_menu_exit);
        // Exiting sets the membership's role to "no_role" on the server instead of deleting the
        // row, which is why the row is still there to read.
        Screens.await(() -> "no_role".equals(membership.get("role")));
        // Locally, Alpha must leave the Groups list.
        Screens.await(() -> groups.getItems().stream().noneMatch(i -> i.getChannel().getId() == id(alpha)));
    }
}
