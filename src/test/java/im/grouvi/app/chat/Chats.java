package im.grouvi.app.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import standin.ChatRoutes;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.core.BackgroundManager;
import im.grouvi.app.entity.Action;
import im.grouvi.app.entity.ActionMenuItem;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.entity.ChatItem;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The chat tests' people, chats and screens: made on the stand-in, then seen through the app. */
final class Chats {
    static final String ANN = "996700111111";
    static final String BOB = "996700222222";

    private Chats() {
    }

    static Map<String, Object> user(StandInServer server, String name, String phone) {
        return Rows.user(server.store, name, null, phone, null);
    }

    static long id(Map<String, Object> row) {
        return (Long) row.get("id");
    }

    /** A group of the owner that the others joined. */
    static Map<String, Object> group(StandInServer server, Map<String, Object> owner, String title, String privacy,
            Map<String, Object>... members) {
        Map<String, Object> group = Rows.group(server.store, id(owner), title, privacy);
        for (Map<String, Object> member : members) {
            Rows.membership(server.store, id(member), id(group), "member");
        }
        return group;
    }

    /** The user writes in the chat, as through the app's message-send. */
    static Map<String, Object> say(StandInServer server, Map<String, Object> user, Map<String, Object> channel,
            String text) throws Exception {
        return ChatRoutes.send(server, id(user), id(channel), Store.row("uuid", UUID.randomUUID().toString(),
                "data", Store.row("text", text, "tags", List.of(), "attachments", List.of())));
    }

    /** The app in the background: the activities that earlier tests in this process started were never stopped. */
    static void inBackground() throws ReflectiveOperationException {
        Field started = BackgroundManager.class.getDeclaredField("refs");
        started.setAccessible(true);
        started.setInt(null, 0);
    }

    /** MainActivity on that tab, as the app opens it. */
    static MainActivity main(AppTabItem tab) {
        return Screens.start(MainActivity.class,
                MainActivity.Companion.getIntentAsNewTask(RuntimeEnvironment.getApplication(), null, tab));
    }

    /** The shown fragment of that type in the activity. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of a list, once it shows the given text. */
    static List<String> listShowing(View root, String text) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        try {
            Screens.await(() -> {
                list.measure(0, 0);
                list.layout(0, 0, 1080, 5000);
                return Screens.texts(list).contains(text);
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + Screens.texts(list), e);
        }
        return Screens.texts(list);
    }

    /** The activity that the app starts next, started. */
    static Activity next(Activity from) {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    /** Opens the chat as the app's lists and links do, and returns its screen once it shows. */
    static AbstractChatActivity open(Activity from, long channelId) {
        AbstractChatActivity.Companion.start((FragmentActivity) from, null, null, channelId, null);
        return (AbstractChatActivity) next(from);
    }

    /** The chat's message with that text, once it is there. */
    static ContentMessage message(AbstractChatActivity chat, String text) {
        Screens.await(() -> find(chat, text) != null);
        return find(chat, text);
    }

    private static ContentMessage find(AbstractChatActivity chat, String text) {
        for (ChatItem item : new ArrayList<>(chat.getChatViewModel().getItems())) {
            if (item.getMessage() instanceof ContentMessage && text.equals(((ContentMessage) item.getMessage()).getText())) {
                return (ContentMessage) item.getMessage();
            }
        }
        return null;
    }

    /** Runs the message menu's action, as its popup does. */
    static void act(AbstractChatActivity chat, ContentMessage message, Action action) {
        for (ActionMenuItem item : chat.getChatViewModel().getMenuItems(message)) {
            if (item.getAction() == action) {
                item.getOnSelect().invoke();
                return;
            }
        }
        throw new AssertionError("no " + action + " for " + message.getText());
    }

    /** Clicks, or long-clicks, the nearest view around the text that listens for it. */
    static void click(View root, String text, boolean longClick) {
        Screens.await(() -> Screens.withText(root, text) != null);
        View view = Screens.withText(root, text);
        while (!(longClick ? view.isLongClickable() : view.hasOnClickListeners())) {
            view = (View) view.getParent();
        }
        // Rows and buttons take one click per half second (SingleClickManager).
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        if (longClick) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    /** Chooses the item of the open bottom menu. */
    static void choose(FragmentActivity activity, int label) {
        String text = activity.getString(label);
        Screens.await(() -> menu(activity) != null && Screens.withText(menu(activity), text) != null);
        click(menu(activity), text, false);
        ShadowLooper.idleMainLooper();
    }

    /** The newest showing dialog fragment's window (a menu item may open a further menu). */
    private static View menu(FragmentActivity activity) {
        View root = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                root.measure(0, 0);
                root.layout(0, 0, 1080, 2000);
            }
        }
        return root;
    }

    /** The latest dialog's text, and presses its positive button. */
    static String confirm() {
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String texts = Screens.texts(dialog.getWindow().getDecorView()).toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return texts;
    }
}
