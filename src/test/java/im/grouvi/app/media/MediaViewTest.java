package im.grouvi.app.media;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import grouvi.standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.GroupMediaActivity;
import im.grouvi.app.ui.activities.MediaViewActivity;
import im.grouvi.app.ui.activities.WebImageSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen media viewer opened from a message's image, and the web image search. */
public class MediaViewTest extends AppTest {

    private static Activity started(Activity from) {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    private static String title(MediaViewActivity viewer) {
        return String.valueOf(viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void aMemberPagesThroughAllTheChatsMediaAndOpensTheGroupMedia() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("Morning", Chats.image(Chats.upload("morning.jpg")));
        Chats.fromOther("Evening", Chats.image(Chats.upload("evening.jpg")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage evening = Chats.shown(chat, "Evening");

        chat.getChatViewModel().showImage(evening, evening.mediaAttachments().get(0));
        MediaViewActivity viewer = (MediaViewActivity) started(chat);
        assertEquals("2 of 2", title(viewer));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("1 of 2", title(viewer));

        shadowOf(viewer).clickMenuItem(R.id.group_media);
        assertTrue(started(viewer) instanceof GroupMediaActivity);
    }

    @Test
    public void aVisitorSwipesFromAMessagesPhotoOntoItsLinkPreviewImage() throws Exception {
        Chats.signedInto("no_role");
        Chats.fromOther("Look https://example.com/sea", Chats.image(Chats.upload("sea.jpg")),
                Store.row("type", "link_preview", "details", Store.row("subtype", "image",
                        "url", "https://example.com/sea.jpg", "thumb_url", "https://example.com/sea.jpg")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, "Look https://example.com/sea");

        chat.getChatViewModel().showImage(message, message.mediaAttachments().get(0));
        MediaViewActivity viewer = (MediaViewActivity) started(chat);
        assertEquals("1 of 2", title(viewer));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 of 2", title(viewer));
    }

    @Test
    public void theWebImageSearchShowsTheImagesFoundForTheGroupName() throws Exception {
        Chats.signedInto("member");
        Chats.upload("sunset-beach.jpg");
        Chats.upload("sunset-hills.jpg");
        Chats.upload("forest.jpg");

        WebImageSearchActivity search = Screens.start(WebImageSearchActivity.class, new Intent()
                .putExtra("media_path", RuntimeEnvironment.getApplication().getCacheDir() + "/picked.jpg")
                .putExtra("search_web_text", "sunset"));
        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
        field.setQuery(field.getQuery(), true);

        GridView grid = search.findViewById(R.id.images_grid_view);
        Screens.await(() -> grid.getAdapter().getCount() == 2);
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
}
