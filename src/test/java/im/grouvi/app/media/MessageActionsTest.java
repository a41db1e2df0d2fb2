package im.grouvi.app.media;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import standin.Rows;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.Action;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.viewmodels.GroupChatViewModel;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The message menu's actions in a group chat: forward, pin, delete, spam, block and save. */
public class MessageActionsTest extends AppTest {

    /**
     * Waits for a showing dialog, clicks one of its buttons, then waits for it to close, so a
     * later Chats.dialog call cannot return this same dialog while it still shows. The latest
     * dialog must be an AlertDialog, or the cast fails.
     */
    private static void press(int button) {
        Chats.dialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Screens.await(() -> !dialog.isShowing());
    }

    /**
     * Looked up again on each call, so checks and role changes work on the stored row.
     */
    private static Map<String, Object> myMembership() {
        return Rows.membershipOf(Chats.server.store, Chats.id(Chats.me), Chats.id(Chats.group));
    }

    @Test
    public void forwardSendsTheMessageToTheChosenChatAndLeavesTheOriginalAsItWas() throws Exception {
        Chats.signedInto("member");
        Map<String, Object> dogs = Rows.group(Chats.server.store, Chats.id(Chats.other), "Dogs", "_public");
        Rows.membership(Chats.server.store, Chats.id(Chats.me), Chats.id(dogs), "member");
        // Dogs is created straight in the store, so its channel and Ann's membership are pushed to
        // her as entity events; this lets the app list the chat in the forward sheet without a
        // reload.
        Chats.server.broker.push(Chats.id(Chats.me), "entity", "Channel", dogs);
        Chats.server.broker.push(Chats.id(Chats.me), "entity", "Membership",
                Rows.membershipOf(Chats.server.store, Chats.id(Chats.me), Chats.id(dogs)));
        Map<String, Object> original = Chats.fromOther("Lost a cat");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, "Lost a cat");

        Chats.choose(chat, message, Action.Forward);
        View sheet = Chats.dialog();
        Chats.tap(sheet, "Dogs");
        sheet.findViewById(R.id.forward_sheet_send_button).performClick();

        // Only the forward lands in the Dogs channel, so the first message found there is the
        // forward.
        Screens.await(() -> Chats.server.store.first("messages", m -> m.get("channel_id").equals(dogs.get("id"))) != null);
        Map<String, Object> forwarded = Chats.server.store.first("messages", m -> m.get("channel_id").equals(dogs.get("id")));
        assertEquals("Lost a cat", ((Map<?, ?>) forwarded.get("data")).get("text"));
        // The forward points back at Bob's stored message by id.
        assertEquals(original.get("id"), ((Map<?, ?>) forwarded.get("forwarded_message_data")).get("id"));
        // The chat's copy of the source message gains no forwarded info.
        assertNull(Chats.shown(chat, "Lost a cat").getForwardedMessageInfo());
    }

    @Test
    public void anAdminPinsAMessageForTheGroupAndUnpinsIt() throws Exception {
        Chats.signedInto("admin");
        Map<String, Object> row = Chats.fromOther("Read the rules");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, "Read the rules");

        Chats.choose(chat, message, Action.PinMessage);
        // Pinning asks for confirmation first.
        press(DialogInterface.BUTTON_POSITIVE);
        // Polls the group map itself, which changes once the server stores the pin on it.
        Screens.await(() -> row.get("id").equals(Chats.group.get("pinned_message_id")));
        // The pinner is recorded as Ann's membership id, not her user id.
        assertEquals(myMembership().get("id"), Chats.group.get("pinner_membership_id"));
        View pinned = chat.findViewById(R.id.pinned_message_view);
        Screens.await(() -> Screens.texts(pinned).contains("Read the rules"));
        GroupChatViewModel model = (GroupChatViewModel) chat.getChatViewModel();
        // The view model's channel gets the pinner only after the server's update reaches the app,
        // so it is awaited separately from the banner.
        Screens.await(() -> myMembership().get("id").equals(model.getChannel().getPinnerMembershipId()));

        pinned.findViewById(R.id.pinned_dismiss).performClick();
        // As an admin, dismissing asks again and then clears the pin for the whole group.
        press(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> Chats.group.get("pinned_message_id") == null);
        Screens.await(() -> pinned.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aMemberDismissesThePinForHimselfOnly() throws Exception {
        Chats.signedInto("member");
        Map<String, Object> row = Chats.fromOther("Meeting at 5");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        // Bob pins through the REST API, so Ann's chat learns of the pin only from the server.
        Chats.call(Chats.other, "PUT", "messages/" + row.get("id") + "/pin");
        View pinned = chat.findViewById(R.id.pinned_message_view);
        Screens.await(() -> Screens.texts(pinned).contains("Meeting at 5"));

        // Unlike the admin case, no dialog is pressed here: a member's dismiss goes straight
        // through.
        pinned.findViewById(R.id.pinned_dismiss).performClick();

        // getOrDefault covers a row where nobody has dismissed yet and the list may be absent.
        Screens.await(() -> ((List<?>) row.getOrDefault("pin_dismisser_ids", List.of())).contains(Chats.me.get("id")));
        // The group keeps the pin; only Ann's banner hides.
        assertEquals(row.get("id"), Chats.group.get("pinned_message_id"));
        Screens.await(() -> pinned.getVisibility() != View.VISIBLE);
    }

    @Test
    public void deletingOwnMessageTakesItFromTheChatOnceTheServerPushesItBack() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        // send returns once the message has a server id, which the store lookup below needs.
        ContentMessage message = Chats.send(chat, "Wrong chat");

        Chats.choose(chat, message, Action.Delete);

        Map<String, Object> row = Chats.server.store.get("messages", message.getServerId());
        Screens.await(() -> Boolean.TRUE.equals(row.get("is_deleted")));
        // The chat's item is awaited after the server row, and is expected to show as deleted once
        // the server's update arrives.
        Screens.await(() -> Chats.shown(chat, "Wrong chat").isDeleted());
    }

    @Test
    public void aDeleteTheServerRefusesShowsTheWarning() throws Exception {
        Chats.signedInto("admin");
        Chats.fromOther("Not yours");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, "Not yours");
        // Ann opens the chat as admin and only then drops to member in the store, so the chat
        // offers Delete on Bob's message but the server refuses it.
        myMembership().put("role", "member");

        Chats.choose(chat, message, Action.Delete);

        View alert = Chats.dialog();
        // The refusal shows the delete warning string.
        assertTrue(Screens.texts(alert).contains(chat.getString(R.string.chat_context_menu_delete_warning)));
        // The local message stays undeleted.
        assertFalse(message.isDeleted());
    }

    @Test
    public void aMemberReportsSpamAndTakesTheReportBack() throws Exception {
        Chats.signedInto("member");
        Map<String, Object> row = Chats.fromOther("Cheap pills");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.Spam);
        // Spam adds Ann's id to the row's reporters; getOrDefault covers a row with no list yet.
        Screens.await(() -> ((List<?>) row.getOrDefault("spam_reporter_ids", List.of())).contains(Chats.me.get("id")));
        Screens.await(() -> Chats.offered(chat, Chats.shown(chat, "Cheap pills"), Action.Unspam));
        // Bob likes the message, so the chat receives an update of it; Unspam still being offered
        // afterwards shows that the update kept Ann's report.
        Chats.call(Chats.other, "POST", "messages/" + row.get("id") + "/like");
        Screens.await(() -> Chats.shown(chat, "Cheap pills").getLikesCount() == 1);
        assertTrue(Chats.offered(chat, Chats.shown(chat, "Cheap pills"), Action.Unspam));

        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.Unspam);
        // Unspam empties the reporters. The list exists by now, so no default is needed.
        Screens.await(() -> ((List<?>) row.get("spam_reporter_ids")).isEmpty());
    }

    @Test
    public void aStarterUsersReportIsRefusedWithItsMessage() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("Cheap pills");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        // Ann becomes a starter user only after the chat is open, and the server then refuses her
        // report.
        Chats.me.put("starter", true);

        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.Spam);

        View alert = Chats.dialog();
        assertTrue(Screens.texts(alert).contains(chat.getString(R.string.chat_group_spam_message_newly_joined_users)));
        // The refused report leaves the message unreported.
        Screens.await(() -> !Chats.shown(chat, "Cheap pills").isSpamReported());
    }

    @Test
    public void theOwnerMarksSpamFromTheAdminMenuAndItsEntryTurnsToUnspam() throws Exception {
        Chats.signedInto("owner");
        Map<String, Object> row = Chats.fromOther("Cheap pills");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        // For the owner, spam is one option in the dialog that the BlockSender action opens.
        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.BlockSender);
        Chats.tap(Chats.dialog(), chat.getString(R.string.chat_context_menu_spam));
        Screens.await(() -> ((List<?>) row.getOrDefault("spam_reporter_ids", List.of())).contains(Chats.me.get("id")));
        Screens.await(() -> Chats.shown(chat, "Cheap pills").isSpamReported());

        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.Unspam);
        // Unspam also asks through a dialog before the report is taken back.
        Chats.tap(Chats.dialog(), chat.getString(R.string.chat_context_menu_unspam));
        Screens.await(() -> ((List<?>) row.get("spam_reporter_ids")).isEmpty());
    }

    @Test
    public void theOwnerBlocksTheSenderForADay() throws Exception {
        Chats.signedInto("owner");
        Map<String, Object> row = Chats.fromOther("Cheap pills");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.choose(chat, Chats.shown(chat, "Cheap pills"), Action.BlockSender);
        // The one-day option bans Bob from the group.
        Chats.tap(Chats.dialog(), chat.getString(R.string.group_chat_reported_messages_for_a_day));

        Map<String, Object> bob = Rows.membershipOf(Chats.server.store, Chats.id(Chats.other), Chats.id(Chats.group));
        // Bob's membership row gets the admin ban type.
        Screens.await(() -> "admin_banned".equals(bob.get("ban_type")));
        // The ban has an end time, and the message itself is marked blocked.
        assertTrue(bob.get("unban_at") != null && Boolean.TRUE.equals(row.get("is_blocked")));
    }
}
