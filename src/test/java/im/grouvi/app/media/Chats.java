package im.grouvi.app.media;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import standin.ChatRoutes;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.backend.ApiClient;
import im.grouvi.app.core.ChannelsManager;
import im.grouvi.app.core.MembershipsManager;
import im.grouvi.app.entity.Action;
import im.grouvi.app.entity.ActionMenuItem;
import im.grouvi.app.entity.Channel;
import im.grouvi.app.entity.ChatItem;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.WebImageSearchActivity;
import im.grouvi.app.ui.extensions.MessageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A signed-in user in a group with another user, the chat opened as the app opens it, and its message menu. */
public final class Chats {
    static StandInServer server;
    static Map<String, Object> me;
    static Map<String, Object> other;
    public static Map<String, Object> group;
    private static int tests;

    private Chats() {
    }

    /** Starts the stand-in; Ann, signed in, gets the role in the public group "Cats" of Bob (a member if she owns it). */
    public static void signedInto(String role) throws Exception {
        server = StandInServer.start();
        other = user("Bob", "996700000002");
        // The app's singletons outlive a test and may write its chats back: each test's group gets a new id.
        server.store.remove("channels", id(server.store.insert("channels", Store.row("id", 1000L * ++tests))));
        group = Rows.group(server.store, id(other), "Cats", "_public");
        me = Rows.user(server.store, "Ann", null, "996700000001", null);
        Rows.membership(server.store, id(me), id(group), role);
        if (role.equals("owner")) {
            Rows.membershipOf(server.store, id(other), id(group)).put("role", "member");
        }
        SignIn.as(server, me);
    }

    static Map<String, Object> user(String name, String phone) {
        Map<String, Object> user = Rows.user(server.store, name, null, phone, null);
        Rows.device(server.store, id(user), null);
        return user;
    }

    /** Calls the stand-in's REST API as the user (through its first device), as the user's app would. */
    static void call(Map<String, Object> user, String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE_URL + "api/" + path).openConnection();
        c.setRequestMethod(method);
        Map<String, Object> device = server.store.first("devices", d -> d.get("user_id").equals(user.get("id")));
        c.setRequestProperty("Authorization", "Bearer " + device.get("access_token"));
        if (c.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
        }
    }

    /** A 100 x 100 image file on the stand-in, as an upload leaves it. */
    static Map<String, Object> upload(String name) throws Exception {
        String format = name.endsWith(".gif") ? "gif" : "jpeg";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), format, bytes);
        return server.store.insert("files", Store.row("key", "test/" + name, "name", name, "content_type",
                "image/" + format, "url", StandInServer.BASE_URL + "media/test/" + name,
                "size", bytes.size(), "width", 100, "height", 100, "bytes", bytes.toByteArray()));
    }

    public static long id(Map<String, Object> row) {
        return ((Number) row.get("id")).longValue();
    }

    /** Opens the chat of the stored channel as AbstractChatActivity.start does. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractChatActivity> T open(long channelId) {
        Channel channel = ChannelsManager.INSTANCE.getById(channelId).toBlocking().single();
        if (channel == null) {
            channel = ApiClient.INSTANCE.getService().channel(channelId).toBlocking().single();
        }
        Intent intent = AbstractChatActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), channel,
                MembershipsManager.INSTANCE.getByChannelId(channelId).toBlocking().single(), null);
        try {
            return Screens.start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Bob's message in the group, sent by the stand-in as it sends any message. */
    @SafeVarargs
    static Map<String, Object> fromOther(String text, Map<String, Object>... attachments) throws Exception {
        return ChatRoutes.send(server, id(other), id(group), Store.row("data", Store.row("text", text,
                "attachments", new ArrayList<>(List.of(attachments)))));
    }

    /** An image attachment of the uploaded file. */
    static Map<String, Object> image(Map<String, Object> file) {
        return Store.row("type", "image", "details", Store.row("url", file.get("url"), "thumb_url", file.get("url"),
                "width", file.get("width"), "height", file.get("height"), "size", file.get("size")));
    }

    /** The chat's message with the text, once it shows. */
    static ContentMessage shown(AbstractChatActivity chat, String text) {
        ContentMessage[] found = new ContentMessage[1];
        Screens.await(() -> {
            for (ChatItem item : chat.getChatViewModel().getItems()) {
                if (item.getMessage() instanceof ContentMessage && text.equals(((ContentMessage) item.getMessage()).getText())) {
                    found[0] = (ContentMessage) item.getMessage();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The view of the message with the text in the chat's list, once the list shows it. */
    public static MessageView viewOf(AbstractChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.chatView);
        MessageView[] found = new MessageView[1];
        Screens.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i) instanceof MessageView
                        && text.equals(((MessageView) list.getChildAt(i)).getMessage().getText())) {
                    found[0] = (MessageView) list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Types the text in the chat's editor and presses send; returns the message once the server has it. */
    public static ContentMessage send(AbstractChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        click(chat.findViewById(R.id.send_button));
        Screens.await(() -> shown(chat, text).getServerId() > 0);
        return shown(chat, text);
    }

    /** Clicks the view after half a second, as the send button takes one click per half second. */
    static void click(View view) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        view.performClick();
    }

    /** Clicks the view showing the text (or its clickable parent) in the root once it shows, half a second on, as click does. */
    static void tap(View root, String text) {
        View[] found = new View[1];
        Screens.await(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 1080, root.getMeasuredHeight());
            return (found[0] = Screens.withText(root, text)) != null;
        });
        View view = found[0];
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
        Screens.await(() -> true);
    }

    /** Opens the web image search for the text, as a group's picture picker does, and submits the text. */
    static WebImageSearchActivity searchWebImages(String text) {
        WebImageSearchActivity search = Screens.start(WebImageSearchActivity.class, new Intent()
                .putExtra("media_path", RuntimeEnvironment.getApplication().getCacheDir() + "/picked.jpg")
                .putExtra("search_web_text", text));
        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
        field.setQuery(field.getQuery(), true);
        return search;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest dialog's content, once a dialog shows. */
    static View dialog() {
        Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Chooses the action in the message's menu, as a long press offers it. */
    static void choose(AbstractChatActivity chat, ContentMessage message, Action action) {
        for (ActionMenuItem item : chat.getChatViewModel().getMenuItems(message)) {
            if (item.getAction() == action) {
                item.getOnSelect().invoke();
                return;
            }
        }
        throw new AssertionError(action + " not offered");
    }

    static boolean offered(AbstractChatActivity chat, ContentMessage message, Action action) {
        return chat.getChatViewModel().getMenuItems(message).stream().anyMatch(i -> i.getAction() == action);
    }
}
