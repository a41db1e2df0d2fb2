package im.grouvi.app.chat;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.ExtensionsKt;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.emoji.Emoji;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static im.grouvi.app.chat.Chats.id;
import static org.junit.Assert.assertEquals;

/** A class of its own: the app reads the picker's recents and skin tones once a process. */
public class EmojiPickerTest extends AppTest {

    @Test
    public void theRecentsAndSkinTonesOfTheLastRunComeBack() throws Exception {
        // As the last run stored them on going to the background: the thumbs-up used last, in its third tone.
        Emoji thumbsUp = new Emoji(0x1F44D, false);
        // The thumbs-up is listed first, so it is the first cell of the recents page that the test
        // clicks below.
        Preferences.INSTANCE.setRecentEmojiList(ExtensionsKt.toJsonString(List.of(thumbsUp, new Emoji(0x1F602, false))));
        // The tone map is keyed by the emoji's unicode string, so the expected variant appears
        // only if the picker looks the tone up by that same key.
        Preferences.INSTANCE.setSelectedEmojiSkinTones(ExtensionsKt.toJsonString(Map.of(thumbsUp.getUnicodeString(), 4)));
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Chats.user(server, "Ann", Chats.ANN);
        Map<String, Object> alpha = Chats.group(server, ann, "Alpha", "_public");
        SignIn.as(server, ann);
        AbstractChatActivity chat = Chats.open(Chats.main(new AppTabItem.GroupsTab()), id(alpha));

        chat.findViewById(R.id.emoji_picker_button).performClick();
        ViewPager pages = chat.findViewById(R.id.emoji_view_pager);
        // Waits until a page sits at the pager's scroll position and holds at least one cell,
        // because a click made earlier would find no cell to press.
        Screens.await(() -> recents(pages) != null && recents(pages).getChildCount() > 0);
        recents(pages).getChildAt(0).performClick();
        assertEquals("\uD83D\uDC4D\uD83C\uDFFD", ((EditText) chat.findViewById(R.id.message)).getText().toString());
    }

    /** The page on screen, the first: the recents. */
    private static RecyclerView recents(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // A page counts as on screen when its left edge equals the pager's horizontal scroll,
            // so at scroll 0 it is the first page.
            if (page instanceof RecyclerView && page.getLeft() == pages.getScrollX()) {
                return (RecyclerView) page;
            }
        }
        // Returns null while no page sits at that offset, and the await above treats that as not
        // ready yet.
        return null;
    }
}
