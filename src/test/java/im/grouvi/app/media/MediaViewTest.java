package im.grouvi.app.media;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.yalantis.ucrop.UCrop;

import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.GsonFactory;
import im.grouvi.app.Constants;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.entity.User;
import im.grouvi.app.entity.attachment.LinkPreviewType;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.GroupMediaActivity;
import im.grouvi.app.ui.activities.MediaViewActivity;
import im.grouvi.app.ui.activities.ProfileAvatarViewActivity;
import im.grouvi.app.ui.activities.SingleImageViewActivity;
import im.grouvi.app.ui.activities.WebImageSearchActivity;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen media viewer opened from a message's image, and the web image search. */
public class MediaViewTest extends AppTest {

    /**
     * Polls until the application has a started activity queued, then lets Screens.follow take it
     * from the screen that launched it. Without the wait, follow could run before the start is
     * queued.
     */
    private static Activity started(Activity from) {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    /**
     * String.valueOf turns a null title into the text null, so a missing title fails the assertion
     * with a readable value.
     */
    private static String title(MediaViewActivity viewer) {
        return String.valueOf(viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void aMemberPagesThroughAllTheChatsMediaForwardsOneAndOpensTheGroupMedia() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("Morning", Chats.image(Chats.upload("morning.jpg")));
        Chats.fromOther("Evening", Chats.image(Chats.upload("evening.jpg")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage evening = Chats.shown(chat, "Evening");

        chat.getChatViewModel().showImage(evening, evening.mediaAttachments().get(0));
        MediaViewActivity viewer = (MediaViewActivity) started(chat);
        // Evening was sent after Morning, so its image is page 2 of the chat's two images, not 1
        // of 1 for its own message.
        assertEquals("2 of 2", title(viewer));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
        // The title follows the pager: moving to index 0, Morning's image, turns it to 1 of 2.
        assertEquals("1 of 2", title(viewer));

        viewer.findViewById(R.id.forward_image).performClick();
        View sheet = Chats.dialog();
        // The forward sheet lists the chats, and tapping Cats selects the group before send is
        // pressed.
        Chats.tap(sheet, "Cats");
        sheet.findViewById(R.id.forward_sheet_send_button).performClick();
        // Only Ann's messages match her user_id, so Bob's two stored images are skipped, and a hit
        // means the forward reached the server.
        Screens.await(() -> Chats.server.store.first("messages", m -> Chats.me.get("id").equals(m.get("user_id"))) != null);
        // The forwarded message carries the image as its first attachment.
        assertEquals("image", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) Chats.server.store.first("messages",
                m -> Chats.me.get("id").equals(m.get("user_id"))).get("data")).get("attachments")).get(0)).get("type"));

        shadowOf(viewer).clickMenuItem(R.id.group_media);
        assertTrue(started(viewer) instanceof GroupMediaActivity);
    }

    @Test
    public void aVisitorSwipesFromAMessagesPhotoOntoItsLinkPreviewImage() throws Exception {
        Chats.signedInto("no_role");
        // One message holds both an uploaded image and a link preview of subtype image, so a
        // single message gives the viewer two pages.
        Chats.fromOther("Look https://example.com/sea", Chats.image(Chats.upload("sea.jpg")),
                Store.row("type", "link_preview", "details", Store.row("subtype", "image",
                        "url", "https://example.com/sea.jpg", "thumb_url", "https://example.com/sea.jpg")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, "Look https://example.com/sea");

        chat.getChatViewModel().showImage(message, message.mediaAttachments().get(0));
        MediaViewActivity viewer = (MediaViewActivity) started(chat);
        // Starting from the uploaded image gives page 1 of 2; the link preview image is page 2.
        assertEquals("1 of 2", title(viewer));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 of 2", title(viewer));
    }

    @Test
    public void aLinkPreviewImageOpensAloneAndAnAvatarShowsItsThumbnailFirst() throws Exception {
        Chats.signedInto("member");
        String url = "https://example.com/cat.jpg";
        // The preview has a url but no thumb_url.
        Chats.fromOther(url, Store.row("type", "link_preview", "details", Store.row("subtype", "image", "url", url)));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        ContentMessage message = Chats.shown(chat, url);

        // Clicking the preview image leads to the single image viewer, not the paged
        // MediaViewActivity.
        chat.getChatViewModel().onClickAttachment(message.getPreviewAttachment(LinkPreviewType.IMAGE));
        SingleImageViewActivity single = (SingleImageViewActivity) started(chat);
        // With no thumb_url on the preview, the page's thumbnail and picture are both the link's
        // URL.
        assertEquals(List.of(url, url), page(single));

        User user = new User();
        // Two uploads give the avatar and its thumbnail distinct URLs, so the order checked below
        // can tell them apart.
        user.setAvatar(Chats.upload("ann.jpg").get("url").toString());
        user.setAvatarThumb(Chats.upload("ann-small.jpg").get("url").toString());
        // The user is passed as Gson JSON under the user key from Constants.
        ProfileAvatarViewActivity avatar = Screens.start(ProfileAvatarViewActivity.class,
                new Intent().putExtra(Constants.Companion.getKEY_USER(), GsonFactory.INSTANCE.getGson().toJson(user)));
        // The avatar page gets the thumbnail first and the full avatar second, under the same
        // argument keys as the link preview's page.
        assertEquals(List.of(user.getAvatarThumb(), user.getAvatar()), page(avatar));
    }

    /** The thumbnail and picture URLs of the viewer's one page. */
    private static List<String> page(SingleImageViewActivity viewer) {
        // The page fragment is added after the activity starts, so the fragment list is polled
        // until it is not empty.
        Screens.await(() -> !viewer.getSupportFragmentManager().getFragments().isEmpty());
        Fragment page = viewer.getSupportFragmentManager().getFragments().get(0);
        // Returns the thumbnail first, then the picture, from the first fragment's arguments.
        return List.of(page.getArguments().getString("key_avatar_thumb"), page.getArguments().getString("key_avatar_picture"));
    }

    @Test
    public void aVideoLinkPlaysInTheSheetThatCopiesTheLinkGoesFullScreenAndForwards() throws Exception {
        Chats.signedInto("member");
        String url = "https://video.example.com/v/1";
        // A video preview with an embed source, which is what the sheet plays instead of the
        // message's url.
        Chats.fromOther(url, Store.row("type", "link_preview", "details", Store.row("subtype", "video", "url", url,
                "embed_src", "https://video.example.com/embed/1", "embed_width", 640, "embed_height", 360)));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        chat.getChatViewModel().openInlineVideo(Chats.shown(chat, url));
        View sheet = Chats.dialog();
        WebView web = sheet.findViewById(R.id.webview);
        // The sheet loads HTML whose src attribute is the embed source with autoplay=1 appended.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"https://video.example.com/embed/1?autoplay=1\""));

        sheet.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the message's url on the clipboard, not the embed source.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View player = new View(chat);
        // Replays the WebView's full-screen request with a fresh view and a no-op callback.
        // isShown is true only when the view is attached and it and all its parents are visible,
        // so the sheet must have put it on screen.
        shadowOf(web).getWebChromeClient().onShowCustomView(player, () -> { });
        assertTrue(player.isShown());
        // Hiding the custom view takes the player off screen again.
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertFalse(player.isShown());

        sheet.findViewById(R.id.forward_button).performClick();
        // Forwarding from the sheet opens the chat chooser, which lists the group Cats.
        Screens.await(() -> Screens.texts(Chats.dialog()).contains("Cats"));
    }

    @Test
    public void theWebImageSearchPagesOnScrollAndCropsTheChosenImage() throws Exception {
        Chats.signedInto("member");
        // 155 matching files, more than the first page of 150 that the first count shows.
        for (int i = 0; i < 155; i++) {
            Chats.upload("sunset-" + i + ".jpg");
        }
        // This file does not match the query; the final count of 155 rather than 156 shows it
        // stays out.
        Chats.upload("forest.jpg");

        WebImageSearchActivity search = Chats.searchWebImages("sunset");
        GridView grid = search.findViewById(R.id.images_grid_view);
        // The first page holds 150 of the 155 sunset images.
        Screens.await(() -> grid.getAdapter().getCount() == 150);
        // First visible item 140 plus 10 visible items reaches 150, the end of the loaded items,
        // which makes the grid fetch the next page.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 140, 10, 150);
        // The second page adds the remaining 5.
        Screens.await(() -> grid.getAdapter().getCount() == 155);

        // The tapped image's download needs Fresco's native memory, which this host lacks; the crop follows it.
        search.cropImage(new File(search.getCacheDir(), "picked.jpg"));
        // cropImage starts the crop screen for a result under UCrop's request code.
        ShadowActivity.IntentForResult crop = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Feeding back RESULT_OK as the crop's answer makes the search screen set RESULT_OK itself
        // and finish.
        shadowOf(search).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
    }
}
