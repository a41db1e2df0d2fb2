package im.grouvi.app.chat;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.Toolbar;

import grouvi.standin.Rows;
import grouvi.standin.StandInServer;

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
        Map<String, Object> alpha = Chats.group(server, bob, "Alpha", "_public", ann);
        Map<String, Object> beta = Chats.group(server, bob, "Beta", "_public", ann);
        Chats.group(server, bob, "Gamma", "_public").put("defined", true);
        Chats.say(server, bob, beta, "first");
        Chats.say(server, bob, alpha, "hello");
        Chats.say(server, bob, alpha, "there");
        Rows.membershipOf(server.store, id(ann), id(beta)).put("pinned", true);
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.GroupsTab());
        GroupsFragment fragment = Chats.fragment(main, GroupsFragment.class);
        Chats.listShowing(fragment.getView(), "Gamma");
        List<ChannelItem> items = ViewModelProviders.of(fragment).get(GroupsViewModel.class).getItems();
        assertEquals(List.of("Beta", "Alpha"), items.stream().map(i -> i.getChannel().getDisplayTitle())
                .filter(t -> t.equals("Alpha") || t.equals("Beta")).collect(Collectors.toList()));
        assertEquals(2, items.stream().filter(i -> i.getChannel().getId() == id(alpha)).findFirst().get().getUnreadCount());
        assertEquals("2", ViewModelProviders.of(main).get(MainViewModel.class).getBadges().get(1));
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.create_group).isVisible());

        fragment.getView().findViewById(R.id.fab).performClick();
        assertEquals(GroupExploreActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        Chats.click(fragment.getView(), "Alpha", false);
        GroupChatActivity chat = (GroupChatActivity) Chats.next(main);
        Screens.await(() -> Screens.texts(chat.getWindow().getDecorView()).contains("there"));
    }

    @Test
    public void directsTabListsChatsAndRecommendedUsers() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        Chats.user(server, "Cid", "996700333333").put("defined", true);
        Chats.say(server, bob, Rows.direct(server.store, id(ann), id(bob)), "hi ann");
        SignIn.as(server, ann);

        MainActivity main = Chats.main(new AppTabItem.DirectsTab());
        DirectsFragment fragment = Chats.fragment(main, DirectsFragment.class);
        List<String> texts = Chats.listShowing(fragment.getView(), "Cid");
        assertTrue(texts.toString(), texts.contains("Bob") && texts.stream().anyMatch(t -> t.contains("hi ann")));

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
        assertFalse(Chats.listShowing(fragment.getView(), main.getString(R.string.main_groups_hidden_groups_title))
                .contains("Alpha"));
        Chats.click(fragment.getView(), main.getString(R.string.main_groups_hidden_groups_title), false);
        HiddenMembershipsActivity hidden = (HiddenMembershipsActivity) Chats.next(main);
        Chats.listShowing(hidden.getWindow().getDecorView(), "Alpha");
        Chats.click(hidden.getWindow().getDecorView(), "Alpha", true);
        Chats.choose(hidden, R.string.main_groups_menu_unhide);
        Screens.await(() -> !(Boolean) membership.get("hidden"));
        Screens.await(() -> !Screens.texts(hidden.getWindow().getDecorView()).contains("Alpha"));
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
        Screens.await(() -> (Boolean) membership.get("muted"));
        GroupsViewModel groups = ViewModelProviders.of(fragment).get(GroupsViewModel.class);
        Screens.await(() -> groups.getItems().get(0).getMembership().getMuted());

        Chats.click(fragment.getView(), "Alpha", true);
        Chats.choose(main, R.string.main_groups_menu_exit);
        Screens.await(() -> "no_role".equals(membership.get("role")));
        Screens.await(() -> groups.getItems().stream().noneMatch(i -> i.getChannel().getId() == id(alpha)));
    }
}
