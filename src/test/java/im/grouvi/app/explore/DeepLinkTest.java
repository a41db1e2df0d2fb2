/*
 * Covers two paths a link can take. In the first, view intents for the app's host pass through
 * LauncherActivity and then MainActivity, and the screen MainActivity starts next is asserted. A
 * u/ path opens a profile, and a g/ path with a message serial opens a group chat. A group's own
 * path is resolved by the server, and a path that names nothing shows a toast. In the second,
 * links sent in a group chat are tapped with raw touch events and the intent that starts is
 * checked: a mail link, a dial action, and custom tabs whose menu item shares the page back into
 * the app.
 */
package im.grouvi.app.explore;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.media.Chats;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.LauncherActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.ShareOnGrouviReceiverActivity;
import im.grouvi.app.ui.extensions.MessageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static im.grouvi.app.explore.Explore.group;
import static im.grouvi.app.explore.Explore.id;
import static im.grouvi.app.explore.Explore.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links of the app's host opened from outside, and links of other kinds tapped in a chat. */
public class DeepLinkTest extends AppTest {
    /**
     * open() asserts that view intents for this host resolve to LauncherActivity.
     */
    private static final String HOST = "https://messenger.test/";

    @Test
    public void hostLinksOpenTheProfileOrChatTheyName() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> bob = Explore.user(server, "Bob", null, "996700222222");
        Map<String, Object> jazz = group(server, bob, "Jazz club", "music", me);
        jazz.put("deeplink_path", "JazzClub");
        SignIn.as(server, me);

        // The user id is written into the path in base 36; for example, id 100 becomes "2s".
        Intent profile = open(HOST + "u/" + Long.toString(id(bob), 36));
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(bob), profile.getLongExtra("user_id", 0));

        // The segment after the base-36 group id is the message serial, which arrives as
        // target_serial.
        Intent chat = open(HOST + "g/" + Long.toString(id(jazz), 36) + "/12");
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(12, chat.getLongExtra("target_serial", 0));

        // A link the app doesn't read itself is resolved by the server: the group's own path, at a message.
        chat = open(HOST + "JazzClub/7");
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("channel").contains("Jazz club"));
        assertEquals(7, chat.getLongExtra("target_serial", 0));

        // A path that names no user or group still hands off to MainActivity, and the expected
        // outcome there is the invalid-link toast.
        Screens.start(LauncherActivity.class, view(HOST + "nobody"));
        MainActivity main = Screens.start(MainActivity.class, next());
        Screens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.app_invalid_link, main.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksOpenTheirAppsOrACustomTabSharingThatPage() throws Exception {
        Chats.signedInto("member");
        AbstractChatActivity chat = Chats.open(Chats.id(Chats.group));
        tapSent(chat, "ann@example.com");
        assertEquals("mailto:ann@example.com", next().getDataString());
        // A phone number in the text is expected to act as a link that starts a dial intent.
        tapSent(chat, "+996 700 111 111");
        assertEquals(Intent.ACTION_DIAL, next().getAction());

        // A browser with custom tabs; the in-app browser is on by default.
        Screens.browser();
        // Registers a service that answers the custom-tabs connection action, so a custom-tabs
        // provider can be found in the package manager.
        ComponentName service = new ComponentName("org.browser", "org.browser.TabService");
        shadowOf(chat.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(chat.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Both pages are tapped in turn, so the share item is shown to follow whichever page was
        // opened.
        for (String page : List.of("https://example.com/one", "https://example.com/two")) {
            tapSent(chat, page);
            Intent tab = next();
            assertEquals(page, tab.getDataString());
            List<Bundle> items = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
            // The first menu item's pending intent is unwrapped through its shadow to get the
            // intent it would send.
            Intent share = shadowOf((PendingIntent) items.get(0).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                    .getSavedIntent();
            assertEquals(ShareOnGrouviReceiverActivity.class.getName(), share.getComponent().getClassName());
            assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Sends the link, then a finger on the middle of its line, put down lower and lower until it shows pressed, lifted. */
    private static void tapSent(AbstractChatActivity chat, String link) {
        Chats.send(chat, link);
        RecyclerView list = chat.findViewById(R.id.chatView);
        MessageView message = Chats.viewOf(chat, link);
        // Aims at the horizontal middle of the first text line: the view's left edge, plus where
        // its content starts, plus half that line's width.
        float x = message.getLeft() + message.getContentXPos() + message.getCache().getTextLayout().getLineWidth(0) / 2;
        // The link's exact height within the message isn't known, so each row from the view's top
        // to its bottom is tried in turn.
        for (int y = message.getTop(); y < message.getBottom(); y++) {
            touch(list, MotionEvent.ACTION_DOWN, x, y);
            // A selection that starts at 0 in the bubble's spannable is taken as the link showing
            // pressed, and only then is the finger lifted so that the tap opens it.
            if (Selection.getSelectionStart(message.getCache().getBubbleSpannable()) == 0) {
                touch(list, MotionEvent.ACTION_UP, x, y);
                return;
            }
            // Otherwise the press is cancelled, so no gesture is left open before the next row is
            // tried.
            touch(list, MotionEvent.ACTION_CANCEL, x, y);
        }
        // Reached only if no row of the message made the link show pressed.
        throw new AssertionError("no link in the message " + link);
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are now, and the trailing 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, and then the main looper runs so that work posted
        // by the touch takes effect before the next check.
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** The link opened from outside: the launcher, then MainActivity, then the screen it starts. */
    private static Intent open(String link) {
        // Confirms through the package manager that the link resolves to LauncherActivity when
        // opened from outside, not only when it is started directly below.
        assertEquals(LauncherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view(link), 0).activityInfo.name);
        Screens.start(LauncherActivity.class, view(link));
        Screens.start(MainActivity.class, next());
        // Returns the intent that MainActivity starts for the link, without starting that screen.
        return next();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
