/*
 * Covers the owner's tools for a group's members: ManageAdminsActivity, JoinRequestsActivity,
 * ManageBlockedUsersActivity and BannedUserActivity. Each test seeds Ann's group and its members
 * through Groups, opens a screen, acts on a row found by name and waits for the server's
 * membership or channel row to change. The blocked-users tests also reach the screens' view models
 * through ViewModelProviders to read banned members, processing ids and review items. say posts a
 * member's messages through ChatRoutes.send.
 */
package im.grouvi.app.groups;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import standin.ChatRoutes;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.adapters.ManageBlockedUsersAdapter;
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.BannedUserActivity;
import im.grouvi.app.ui.activities.JoinRequestsActivity;
import im.grouvi.app.ui.activities.ManageAdminsActivity;
import im.grouvi.app.ui.activities.ManageBlockedUsersActivity;
import im.grouvi.app.viewmodels.BannedUserViewModel;
import im.grouvi.app.viewmodels.ManageBlockedUsersViewModel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The owner's management of the group's members: admins, join requests and bans. */
public class ManageGroupMembersTest extends AppTest {

    @Test
    public void theOwnerMakesAMemberAdminAndSearchesFromTwoCharacters() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        Map<String, Object> bob = Groups.member(server, group, Groups.user(server, "Bob"), "member");
        // The screen gets only the channel id, as a long extra.
        ManageAdminsActivity screen = Screens.start(ManageAdminsActivity.class,
                new Intent().putExtra("channel_id", (Long) group.get("id")));

        Screens.row(screen.findViewById(R.id.recycler_view), "Bob").findViewById(R.id.action_button).performClick();
        // The role change takes effect only after the dialog tagged change_role_confirm is
        // confirmed.
        Groups.dialog(screen, "change_role_confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> "admin".equals(bob.get("role")));

        // A single character must show the hint instead of results; "Bo" then searches and finds
        // Bob.
        Screens.search(screen, "B");
        assertEquals("Enter at least 2 characters to search", ((TextView) screen.findViewById(R.id.info_text)).getText().toString());
        Screens.search(screen, "Bo");
        Screens.row(screen.findViewById(R.id.recycler_view), "Bob");
    }

    @Test
    public void acceptingTheLastRequestClosesTheScreen() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_private");
        // A pending membership in a private group stands for Bob's join request.
        Map<String, Object> bob = Groups.member(server, group, Groups.user(server, "Bob"), "pending");
        JoinRequestsActivity screen = Screens.start(JoinRequestsActivity.class,
                JoinRequestsActivity.Companion.getIntent(Groups.context(), Groups.channel(group)));

        Screens.row(screen.findViewById(R.id.recycler_view), "Bob").findViewById(R.id.accept_button).performClick();
        // Bob is the only request, so accepting him empties the list and the screen closes.
        Screens.await(screen::isFinishing);
        assertEquals("member", bob.get("role"));
        // members_count must reach 2, Ann plus Bob.
        assertEquals(2, group.get("members_count"));
    }

    @Test
    public void aSpamBannedMemberIsListedUnderReportedUsersAndAnAdminBanIsLifted() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        Map<String, Object> bob = Groups.member(server, group, Groups.user(server, "Bob"), "member");
        // Cleo's ban_type is written straight onto her row, while Bob is banned below through the
        // PUT with duration=7.
        Groups.member(server, group, Groups.user(server, "Cleo"), "member").put("ban_type", "spam_banned");
        Groups.call(server, me, "PUT", "memberships/" + bob.get("id") + "/ban?duration=7", null);
        ManageBlockedUsersActivity screen = Screens.start(ManageBlockedUsersActivity.class,
                ManageBlockedUsersActivity.Companion.getIntent(Groups.context(), Groups.channel(group)));

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Screens.row(list, "Cleo");
        ManageBlockedUsersAdapter adapter = (ManageBlockedUsersAdapter) list.getAdapter();
        // The header holder is created and bound by hand for position 0, and its texts must be the
        // reported-users title alone.
        SectionHeaderViewHolder header = adapter.onCreateHeaderViewHolder(list);
        adapter.onBindHeaderViewHolder(header, 0);
        assertEquals(List.of(screen.getString(R.string.group_group_info_reported_users_title)), Screens.texts(header.itemView));
        // The edit icon shows a dialog fragment tagged manage_dialog; executePendingTransactions
        // makes it findable by that tag.
        Screens.row(list, "Bob").findViewById(R.id.edit_icon).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        Groups.click(screen.getSupportFragmentManager().findFragmentByTag("manage_dialog").getView(),
                screen.getString(R.string.message_reported_ban_controls_unblock));
        // Unblocking must set Bob's ban_type to no_ban.
        Screens.await(() -> "no_ban".equals(bob.get("ban_type")));
        ManageBlockedUsersViewModel model = ViewModelProviders.of(screen).get(ManageBlockedUsersViewModel.class);
        // After Bob's ban is lifted, the view model must list exactly one banned member.
        Screens.await(() -> model.getBannedMembers().size() == 1);

        // The owner can't be banned: the failed ban stops the row's spinner.
        model.blockUser((Long) Groups.membership(server, group, me).get("id"), 1);
        // Passes once the processing ids are empty again after the failed call.
        Screens.await(() -> model.getProcessingMemberIds().isEmpty());
    }

    @Test
    public void aSpamBannedMembersReviewShowsHisBlockedMessagesOnly() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> group = Groups.create(server, Groups.me(server), "Hikers", "_public");
        Map<String, Object> bob = Groups.member(server, group, Groups.user(server, "Bob"), "member");
        Map<String, Object> cleo = Groups.member(server, group, Groups.user(server, "Cleo"), "member");
        // Blocked for review, as a spam ban blocks them; the group also has its event message.
        say(server, bob, "Buy pills").put("is_blocked", true);
        // "Hello all" is not blocked, so it must not show in the review.
        say(server, bob, "Hello all");
        // Cleo's blocked message shows that the review keeps only Bob's messages.
        say(server, cleo, "Cheap pills").put("is_blocked", true);
        bob.put("ban_type", "spam_banned");
        ManageBlockedUsersActivity screen = Screens.start(ManageBlockedUsersActivity.class,
                ManageBlockedUsersActivity.Companion.getIntent(Groups.context(), Groups.channel(group)));

        Screens.row(screen.findViewById(R.id.recycler_view), "Bob").performClick();
        Screens.await(() -> shadowOf(Groups.context()).peekNextStartedActivity() != null);
        // The cast requires the activity Screens.follow returns to be a BannedUserActivity.
        BannedUserActivity banned = (BannedUserActivity) Screens.follow(screen);
        BannedUserViewModel review = ViewModelProviders.of(banned).get(BannedUserViewModel.class);
        Screens.await(() -> !review.getItems().isEmpty());
        // Items whose message is not a ContentMessage are dropped before the texts are compared,
        // so only "Buy pills" may remain.
        assertEquals(List.of("Buy pills"), review.getItems().stream()
                .filter(i -> i.getMessage() instanceof ContentMessage)
                .map(i -> ((ContentMessage) i.getMessage()).getText()).collect(Collectors.toList()));
    }

    /** The member's message, sent as the app sends it. */
    private static Map<String, Object> say(StandInServer server, Map<String, Object> member, String text)
            throws Exception {
        // The member row supplies user_id and channel_id, and the data carries empty attachments
        // and tags lists; callers mark blocked messages on the returned row.
        return ChatRoutes.send(server, (Long) member.get("user_id"), (Long) member.get("channel_id"),
                Store.row("data", Store.row("text", text, "attachments", List.of(), "tags", List.of())));
    }
}
