/*
 * Drives the saved-messages screen and the in-chat message search under Robolectric against the
 * test server. Each test signs a member in, seeds messages from another user, opens the group
 * chat, and reaches the list screen through Screens.follow. Lists are read from the view model's
 * items, which texts maps to message text. Screen launches are checked by popping the next started
 * activity from the application shadow, so each check reads the launch triggered just before it.
 */
package im.grouvi.app.media;

import android.content.Intent;

import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.Action;
import im.grouvi.app.entity.ChatItem;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.entity.ExploreItem;
import im.grouvi.app.ui.activities.FilteredMessagesActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.SavedMessagesActivity;
import im.grouvi.app.ui.activities.SearchMessagesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved messages and the search in a chat, both lists of FilteredMessagesActivity. */
public class SavedAndSearchTest extends AppTest {

    /**
     * Maps the screen's current items, in list order, to their texts; any item whose message is
     * not a ContentMessage throws ClassCastException here.
     */
    private static List<String> texts(FilteredMessagesActivity screen) {
        return screen.getViewModel().getItems().stream().map(ChatItem::getMessage)
                .map(m -> ((ContentMessage) m).getText()).collect(Collectors.toList());
    }

    /**
     * Pops the next pending launch, so two calls return two different launches, and null comes
     * back when none is pending.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aSavedMessageIsListedJumpsToTheOriginalAndIsDeleted() throws Exception {
        Chats.signedInto("member");
        Map<String, Object> original = Chats.fromOther("Pancake recipe");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.choose(chat, Chats.shown(chat, "Pancake recipe"), Action.Bookmark);
        // The bookmark counts as done once the server holds a message with forwarded_message_data,
        // which is how the saved copy is recognised; opening the saved screen earlier could load
        // an empty list.
        Screens.await(() -> Chats.server.store.first("messages", m -> m.get("forwarded_message_data") != null) != null);

        SavedMessagesActivity.Companion.start(chat);
        SavedMessagesActivity saved = (SavedMessagesActivity) Screens.follow(chat);
        // Chooses the all-items filter by its index in the filter list; indexOf relies on
        // AllFilter equality and yields -1 if no entry is equal.
        saved.getViewModel().loadMessagesByFilter(saved.getViewModel().getFilterItems().indexOf(new ExploreItem.AllFilter(0)));
        Screens.await(() -> texts(saved).contains("Pancake recipe"));
        // After the wait the saved copy is the first item, since only this one message was
        // bookmarked.
        ContentMessage copy = (ContentMessage) saved.getViewModel().getItems().get(0).getMessage();

        saved.getViewModel().onMessageClick(copy);
        Intent jump = nextStarted();
        assertEquals(GroupChatActivity.class.getName(), jump.getComponent().getClassName());
        // The jump must target the original message's serial, not the copy's; a missing extra
        // reads as -1 and fails the check.
        assertEquals(original.get("serial"), jump.getLongExtra("target_serial", -1));

        // Runs the Delete entry's callback directly rather than tapping a menu; findFirst().get()
        // throws if Delete is not offered.
        saved.getViewModel().getMenuItems(copy).stream().filter(i -> i.getAction() == Action.Delete)
                .findFirst().get().getOnSelect().invoke();
        // Deletion is checked on the server first, by the copy's row being flagged is_deleted, and
        // then the list must empty.
        Screens.await(() -> Boolean.TRUE.equals(Chats.server.store.get("messages", copy.getServerId()).get("is_deleted")));
        Screens.await(() -> saved.getViewModel().getItems().isEmpty());
    }

    @Test
    public void theChatSearchFindsByTextAndByFilterAndOpensTheChatAtTheMessage() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("The cat sleeps");
        Chats.fromOther("A dog barks");
        // Appends an image attachment to the third message's data, so it matches both the text
        // search and the image filter.
        Map<String, Object> photo = Chats.fromOther("Cat photo");
        ((List<Object>) ((Map<String, Object>) photo.get("data")).get("attachments"))
                .add(Store.row("type", "image", "details", Store.row("url", "http://127.0.0.1:8480/media/cat.jpg")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        shadowOf(chat).clickMenuItem(R.id.search_button);
        SearchMessagesActivity search = (SearchMessagesActivity) Screens.follow(chat);
        search.setQuery("cat");
        // The query 'cat' matches regardless of case: the first and third messages, in send order,
        // and not the dog message.
        Screens.await(() -> texts(search).size() == 2);
        assertEquals(List.of("The cat sleeps", "Cat photo"), texts(search));

        // Clearing the query before choosing the image filter leaves only the filter narrowing the
        // list, so only the message with the image attachment remains.
        search.setQuery("");
        search.getViewModel().loadMessagesByFilter(search.getViewModel().getFilterItems().indexOf(new ExploreItem.ImageFilter(0)));
        Screens.await(() -> texts(search).equals(List.of("Cat photo")));

        search.getViewModel().onMessageClick((ContentMessage) search.getViewModel().getItems().get(0).getMessage());
        Intent open = nextStarted();
        // Opening a result starts the chat with target_serial set to the photo message's serial.
        assertEquals(photo.get("serial"), open.getLongExtra("target_serial", -1));
    }

    @Test
    public void copyIsOfferedInGroupSearchesOnly() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("Hello");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        shadowOf(chat).clickMenuItem(R.id.search_button);
        SearchMessagesActivity search = (SearchMessagesActivity) Screens.follow(chat);
        search.setQuery("hello");
        Screens.await(() -> texts(search).size() == 1);
        // Collects actions in menu order; the assertion fixes both which actions appear and their
        // order.
        List<Action> actions = new ArrayList<>();
        search.getViewModel().getMenuItems((ContentMessage) search.getViewModel().getItems().get(0).getMessage())
                .forEach(i -> actions.add(i.getAction()));
        assertEquals(List.of(Action.Forward, Action.Share, Action.Copy, Action.Bookmark), actions);
        assertTrue(actions.contains(Action.Copy));
    }
}
