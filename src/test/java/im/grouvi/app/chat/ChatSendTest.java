/*
 * Exercises sending from an open group chat. Each test calls openAlpha to seed Ann, Bob and the
 * group Alpha on a new StandInServer and open the chat, then types or acts on messages. It checks
 * both the server's messages rows and the chat's local message state. The tests cover a plain
 * send, a reply, an edit, like and unlike, copying a message link, typing pushes filtered by
 * channel, the network-down subtitle, and a send rejected by a message limit and then resent. type
 * and stored are the shared steps: type waits out the send button's click guard before sending,
 * and stored polls the server's rows until a message with the given text appears.
 */
package im.grouvi.app.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.Action;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static im.grouvi.app.chat.Chats.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatSendTest extends AppTest {
    /**
     * The fields below are null until openAlpha runs, so each test has to call it first.
     */
    private StandInServer server;
    private Map<String, Object> ann;
    private Map<String, Object> bob;
    private Map<String, Object> alpha;
    private AbstractChatActivity chat;

    /** Ann, signed in, in Bob's group Alpha with his message "question", open. */
    private void openAlpha() throws Exception {
        server = StandInServer.start();
        ann = Chats.user(server, "Ann", Chats.ANN);
        bob = Chats.user(server, "Bob", Chats.BOB);
        alpha = Chats.group(server, bob, "Alpha", "_public", ann);
        Chats.say(server, bob, alpha, "question");
        SignIn.as(server, ann);
        MainActivity main = Chats.main(new AppTabItem.GroupsTab());
        chat = Chats.open(main, id(alpha));
        // Waiting for "question" makes sure the chat has loaded before any test types or acts on a
        // message.
        Chats.message(chat, "question");
    }

    private void type(String text) {
        // The send button takes one click per half second (SingleClickManager); the editor fills first.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    /** The stand-in's message row with that text, once it is there. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> stored(String text) {
        Screens.await(() -> row(text) != null);
        return row(text);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row(String text) {
        // Only rows whose data is a map are matched. The first one whose text is equal is
        // returned, and null means none exists yet, which is what stored polls on.
        return server.store.first("messages", m -> m.get("data") instanceof Map
                && text.equals(((Map<String, Object>) m.get("data")).get("text")));
    }

    @Test
    public void aTypedMessageIsSentAndTurnsSent() throws Exception {
        openAlpha();
        type("hello bob");
        Map<String, Object> row = stored("hello bob");
        assertEquals(id(alpha), row.get("channel_id"));
        // The local message and the server row must share the uuid the app generated before
        // sending.
        assertEquals(row.get("uuid"), Chats.message(chat, "hello bob").getUuid());
        // The server id arrives after the send is acknowledged, and only then can the status read
        // as sent.
        Screens.await(() -> Chats.message(chat, "hello bob").getServerId() == id(row));
        assertTrue(Chats.message(chat, "hello bob").getStatus().isSent());
    }

    @Test
    public void aReplyCarriesTheRepliedMessage() throws Exception {
        openAlpha();
        // Choosing Reply makes the next typed message a reply, so the answer row must point at the
        // question row's id.
        Chats.act(chat, Chats.message(chat, "question"), Action.Reply);
        type("answer");
        assertEquals(id(stored("question")), stored("answer").get("replied_message_id"));
        Screens.await(() -> Chats.message(chat, "answer").getReply() != null);
        assertEquals("question", Chats.message(chat, "answer").getReply().getText());
    }

    @Test
    public void anEditReachesTheServer() throws Exception {
        openAlpha();
        type("helo");
        // The edit starts only once the message has a server id; 0 means it is not stored yet.
        Screens.await(() -> Chats.message(chat, "helo").getServerId() != 0);
        Chats.act(chat, Chats.message(chat, "helo"), Action.Edit);
        type("hello");
        Map<String, Object> row = stored("hello");
        // The edited row keeps its place in the store and gains edited_at.
        assertTrue(row.get("edited_at") != null);
        Chats.message(chat, "hello");
    }

    @Test
    public void likeAndUnlikeReachTheServer() throws Exception {
        openAlpha();
        Map<String, Object> question = stored("question");
        Chats.act(chat, Chats.message(chat, "question"), Action.Like);
        // liker_ids on the server row goes from one entry back to empty, and the local message
        // follows each change.
        Screens.await(() -> ((List<?>) question.get("liker_ids")).size() == 1);
        Screens.await(() -> Chats.message(chat, "question").isLiked());
        Chats.act(chat, Chats.message(chat, "question"), Action.Unlike);
        Screens.await(() -> ((List<?>) question.get("liker_ids")).isEmpty());
        Screens.await(() -> !Chats.message(chat, "question").isLiked());
    }

    @Test
    public void copyPutsTheMessageLinkOnTheClipboard() throws Exception {
        openAlpha();
        Chats.act(chat, Chats.message(chat, "question"), Action.Copy);
        Chats.choose(chat, R.string.chat_context_menu_copy_message_link);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected link joins the base, the channel's deeplink_path and the message's serial
        // with slashes.
        assertEquals("https://messenger.test/" + alpha.get("deeplink_path") + "/" + stored("question").get("serial"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushesReachTheOpenChatOnlyForItsChannel() throws Exception {
        openAlpha();
        Map<String, Object> beta = Chats.group(server, bob, "Beta", "_public", ann);
        Chats.say(server, bob, alpha, "live");
        Chats.message(chat, "live");
        // Typing pushes go out for Beta first and then Alpha. Once any typing user shows, the map
        // must hold only Bob's Alpha membership, which proves the Beta push was ignored.
        for (Map<String, Object> channel : List.of(beta, alpha)) {
            server.broker.push(id(ann), "type", "user_typing_changed", Store.row("channel_id", id(channel),
                    "membership_id", id(Rows.membershipOf(server.store, id(bob), id(channel))), "name", "Bob",
                    "is_typing", true));
        }
        Screens.await(() -> !chat.getChatViewModel().getTypingUsers().isEmpty());
        assertEquals(Map.of(id(Rows.membershipOf(server.store, id(bob), id(alpha))), "Bob"),
                chat.getChatViewModel().getTypingUsers());
    }

    @Test
    public void withTheNetworkDownTheSubtitleWaitsForIt() throws Exception {
        openAlpha();
        ConnectivityManager network = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting the change makes the app see no network.
        // The broker disconnect then drops the socket as well.
        shadowOf(network).setActiveNetworkInfo(null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        server.broker.disconnect(AppSession.INSTANCE.getDeviceId());
        TextView subtitle = chat.findViewById(R.id.toolbar_sub_title);
        Screens.await(() -> chat.getString(R.string.main_waiting_for_network).equals(subtitle.getText().toString()));
    }

    @Test
    public void aMessageOverTheLimitFailsAndIsResent() throws Exception {
        openAlpha();
        // A limit of 0 makes the server reject the next message, so the local message turns
        // failed.
        ann.put("messages_limit", 0);
        type("too many");
        Screens.await(() -> Chats.message(chat, "too many").getStatus().isFailed());
        // Removing the limit lets the resend succeed. The resend is offered from the sending-error
        // menu and has to reach the server before the status turns sent.
        ann.remove("messages_limit");
        chat.getChatViewModel().onSendingErrorClick(Chats.message(chat, "too many"));
        Chats.choose(chat, R.string.chat_context_menu_resend);
        stored("too many");
        Screens.await(() -> Chats.message(chat, "too many").getStatus().isSent());
    }
}
