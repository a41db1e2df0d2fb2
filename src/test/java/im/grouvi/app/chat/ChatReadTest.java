/*
 * Checks reading and joining chats. Opening a group shows its latest messages, starting a chat
 * with a message argument shows an older one, and an unknown channel id gets an invalid-link
 * dialog. Joining from the chat's bottom button depends on the group kind: a public group makes
 * Ann a member and shows the editor, a private group leaves only a pending request, and an
 * anonymous group asks for a name first. Starting a direct chat goes through a confirmation and is
 * refused for a user marked existing_contact. The last test feeds messages to
 * MyFirebaseMessagingService by hand while the app is in the background and follows the
 * notification until the channel is opened elsewhere.
 */
package im.grouvi.app.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import standin.ChatRoutes;
import standin.Json;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.receivers.fcm.MyFirebaseMessagingService;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.DirectChatActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.fragments.DirectChatHelperFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static im.grouvi.app.chat.Chats.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatReadTest extends AppTest {

    @Test
    public void chatShowsTheLastMessagesAndJumpsToAnOlderOne() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        Map<String, Object> alpha = Chats.group(server, bob, "Alpha", "_public", ann);
        // Bob posts m1 to m45 in order, so m45 is the newest message and the first one the opened
        // chat must show.
        for (int i = 1; i <= 45; i++) {
            Chats.say(server, bob, alpha, "m" + i);
        }
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.GroupsTab());

        AbstractChatActivity chat = Chats.open(main, id(alpha));
        assertTrue(chat instanceof GroupChatActivity);
        Chats.message(chat, "m45");

        // Starting the chat again with 3L as the last argument is expected to open a new chat
        // screen showing m3.
        AbstractChatActivity.Companion.start(main, null, null, id(alpha), 3L);
        AbstractChatActivity older = (AbstractChatActivity) Chats.next(main);
        Chats.message(older, "m3");

        // No group has channel id 999, so the chat cannot open. The text that Chats.confirm
        // returns must contain the invalid-link message.
        AbstractChatActivity.Companion.start(main, null, null, 999L, null);
        assertTrue(Chats.confirm().contains(main.getString(R.string.chat_invalid_link)));
    }

    @Test
    public void joiningAPublicGroupFromItsChatShowsTheEditor() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> gamma = Chats.group(server, Chats.user(server, "Bob", Chats.BOB), "Gamma", "_public");
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.GroupsTab());

        AbstractChatActivity chat = Chats.open(main, id(gamma));
        View editor = chat.findViewById(R.id.chat_editor_view);
        // Before joining, the editor is hidden and the bottom button is what the user acts on.
        assertEquals(View.GONE, editor.getVisibility());
        chat.findViewById(R.id.bottom_button_view).findViewById(R.id.button).performClick();
        // The membership row appears on the server asynchronously, so the test waits for it before
        // reading its role.
        Screens.await(() -> Rows.membershipOf(server.store, id(ann), id(gamma)) != null);
        assertEquals("member", Rows.membershipOf(server.store, id(ann), id(gamma)).get("role"));
        // After joining, the editor shows without reopening the chat.
        Screens.await(() -> editor.getVisibility() == View.VISIBLE);
    }

    @Test
    public void joiningAPrivateGroupOnlyAsksToJoin() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> eta = Chats.group(server, Chats.user(server, "Bob", Chats.BOB), "Eta", "_private");
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.GroupsTab());

        AbstractChatActivity chat = Chats.open(main, id(eta));
        chat.findViewById(R.id.bottom_button_view).findViewById(R.id.button).performClick();
        Screens.await(() -> Rows.membershipOf(server.store, id(ann), id(eta)) != null);
        // A private group records only a pending request.
        assertEquals("pending", Rows.membershipOf(server.store, id(ann), id(eta)).get("role"));
        // The check on the editor only means something once the chat has loaded the pending
        // membership; even then the editor must stay hidden.
        Screens.await(() -> chat.getChatViewModel().getAbstractMembership() != null);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_editor_view).getVisibility());
    }

    @Test
    public void startingADirectChatAsksFirstThenMakesIt() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        Map<String, Object> cid = Chats.user(server, "Cid", "996700333333");
        // With existing_contact set on Cid, the first confirmation leads to a second dialog
        // carrying the restricted-direct-chats text instead of opening a chat.
        cid.put("contactable_user_property", "existing_contact");
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.DirectsTab());

        DirectChatHelperFragment.Companion.start(main, id(cid));
        Chats.confirm();
        assertTrue(Chats.confirm().contains(main.getString(R.string.profile_restricted_direct_chats)));

        DirectChatHelperFragment.Companion.start(main, id(bob));
        Chats.confirm();
        DirectChatActivity chat = (DirectChatActivity) Chats.next(main);
        // For Bob, confirming opens DirectChatActivity on the Ann and Bob direct channel found in
        // the store.
        assertEquals(id(Rows.direct(server.store, id(ann), id(bob))), chat.getChatViewModel().getAbstractChannel().getId());
    }

    @Test
    public void joiningAnAnonymousGroupAsksForAName() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> delta = Chats.group(server, Chats.user(server, "Bob", Chats.BOB), "Delta", "_anonymous");
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.GroupsTab());

        AbstractChatActivity chat = Chats.open(main, id(delta));
        chat.findViewById(R.id.bottom_button_view).findViewById(R.id.button).performClick();
        Screens.await(() -> ShadowDialog.getLatestDialog() != null);
        // The anonymous join dialog carries a name field. The typed name must end up as the
        // membership's username on the server.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_fake_username);
        name.setText("Shadow");
        Chats.confirm();
        Screens.await(() -> Rows.membershipOf(server.store, id(ann), id(delta)) != null);
        assertEquals("Shadow", Rows.membershipOf(server.store, id(ann), id(delta)).get("username"));
    }

    @Test
    public void messagesPushedInTheBackgroundAreNotifiedNewestFirstUntilReadElsewhere() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> bob = Chats.user(server, "Bob", Chats.BOB);
        Map<String, Object> alpha = Chats.group(server, bob, "Alpha", "_public", ann);
        SignIn.as(server, ann);
        Chats.inBackground();
        // The service is built directly and onMessageReceived is called by hand, so no real push
        // delivery is involved.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        Map<String, Object> hello = Chats.say(server, bob, alpha, "hello");
        // The data entry "message" holds the JSON of the message as the server would send it to
        // Ann.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                Json.write(ChatRoutes.message(server.store, hello, id(ann)))).build());
        Screens.await(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        // The title is the group name, and the text is the sender's name, a colon and the message.
        assertEquals("Alpha", shadowOf(shown).getContentTitle().toString());
        assertEquals("Bob: hello", shadowOf(shown).getContentText().toString());
        Map<String, Object> howAreYou = Chats.say(server, bob, alpha, "how are you?");
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                Json.write(ChatRoutes.message(server.store, howAreYou, id(ann)))).build());
        // After the second message, the first listed notification's number reaches 2 and its text
        // is the newer message.
        Screens.await(() -> notifications.getAllNotifications().get(0).number == 2);
        assertEquals("Bob: how are you?", shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());

        // A data message with only open_channel_id for Alpha must clear the notification.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("open_channel_id", "" + id(alpha)).build());
        Screens.await(() -> notifications.size() == 0);
    }
}
