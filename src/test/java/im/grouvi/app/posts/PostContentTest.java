/*
 * Publishes article posts whose blocks carry tags or an attachment, opens them as a new reader,
 * and checks how PostActivity draws and handles them. One test tags a link in the first paragraph
 * and a phone number in the second. It taps the link to get a browser intent, then long-presses
 * the number and copies it from the context menu. The other test appends a video attachment block
 * and checks its drawer's size. block waits for four drawers and maps a drawer index to its
 * adapter row, and touch sends events near a view's right edge.
 */
package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import standin.PostRoutes;
import standin.Store;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.post.drawer.PostBlockVideoPreviewAttachmentDrawer;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.ui.fragments.BottomContextMenuFragment;
import im.grouvi.app.viewmodels.PostViewModel;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's content: a tapped link opens, a long-pressed phone number can be copied, a video shows. */
public class PostContentTest extends Posts {

    @Test
    @SuppressWarnings("unchecked")
    public void aTappedLinkOpensAndALongPressedNumberIsCopied() throws Exception {
        // serve(0) publishes no numbered posts, so the article below is the newest and is the one
        // openNewest opens.
        serve(0);
        Map<String, Object> article = PostRoutes.article(server, "Contacts", "Read https://example.com/page",
                "Call +996700123456");
        List<Map<String, Object>> blocks = (List<Map<String, Object>>) ((Map<String, Object>)
                ((Map<String, Object>) article.get("details")).get("article")).get("blocks");
        // Tag offsets count characters of the block text: "Read " is 5 characters and the URL is
        // 24, so location 5 with length 24 covers the URL exactly.
        blocks.get(0).put("tags", List.of(Store.row("type", "link", "value", "https://example.com/page",
                "location", 5, "length", 24)));
        // "Call " is 5 characters and the number is 13 (a plus and 12 digits), so location 5 with
        // length 13 spans the whole number.
        blocks.get(1).put("tags", List.of(Store.row("type", "phone_number", "value", "+996700123456",
                "location", 5, "length", 13)));
        PostRoutes.publish(server, owner, article);
        SignIn.newUser(server, "Reader", "996700000002");
        PostActivity screen = openNewest();

        // Drawer index 2 is the first paragraph, after the title (0) and the views line (1); block
        // shifts it by one, to adapter row 3.
        View link = block(screen, 2);
        // The browser component is read before the tap so that it can be compared with the
        // activity that the started intent resolves to.
        ComponentName browser = Screens.browser();
        // A DOWN and an UP at the same point make a tap at that spot, which performClick alone
        // would not give.
        touch(link, MotionEvent.ACTION_DOWN);
        touch(link, MotionEvent.ACTION_UP);
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(browser, page.resolveActivity(screen.getPackageManager()));
        assertTrue(page.getDataString().contains("example.com"));

        View number = block(screen, 3);
        touch(number, MotionEvent.ACTION_DOWN);
        // The DOWN sets the touch point first; the long click must then open a
        // BottomContextMenuFragment.
        number.performLongClick();
        await(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomContextMenuFragment));
        BottomContextMenuFragment menu = (BottomContextMenuFragment) screen.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof BottomContextMenuFragment).findFirst().get();
        RecyclerView rows = menu.getDialog().findViewById(R.id.bottom_sheet_action_recycler);
        // Menu row 0 is taken as the copy action, and the clipboard must then hold the whole
        // tagged number.
        tap(rows.getChildAt(0));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+996700123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVideoBlockIsDrawnAtItsLinksEmbedSize() throws Exception {
        serve(0);
        Map<String, Object> article = PostRoutes.article(server, "Clips", "Watch this");
        ((List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) article.get("details")).get("article"))
                .get("blocks")).add(Store.row("type", "attachment", "caption", "",
                        "attachment", PostRoutes.preview("https://youtu.be/dQw4w9WgXcQ")));
        PostRoutes.publish(server, owner, article);
        SignIn.newUser(server, "Reader", "996700000002");
        PostActivity screen = openNewest();

        // Index 3 is the appended attachment, after the title, the views line and the one
        // paragraph, which makes the four drawers that block waits for.
        View video = block(screen, 3);
        PostBlockVideoPreviewAttachmentDrawer drawer = (PostBlockVideoPreviewAttachmentDrawer)
                ViewModelProviders.of(screen).get(PostViewModel.class).getPostBlockDrawers().get(3);
        assertTrue(video.isShown() && drawer.getHeight() > 0);
        // Integer 16:9, truncating: a width of 1080 needs a height of 1080 * 9 / 16 = 9720 / 16 =
        // 607.
        assertEquals(drawer.getWidth() * 9 / 16, drawer.getHeight());
    }

    /** The view of the post's block (after the title and the views line, the paragraphs), laid out in its list. */
    private static View block(PostActivity screen, int index) {
        PostViewModel post = ViewModelProviders.of(screen).get(PostViewModel.class);
        // Both tests build exactly four drawers, so an article with any other block count would
        // never pass this await.
        await(() -> post.getPostBlockDrawers().size() == 4);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Adapter rows run one ahead of drawer indexes.
        int row = index + 1;
        await(() -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** A finger on the end of the block's first line, where its tagged text ends. */
    private static void touch(View view, int action) {
        // x is the last pixel column (a width of 1080 gives 1079), and y is 20 px below the top
        // padding, on the first text line.
        float x = view.getWidth() - 1;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x,
                view.getPaddingTop() + 20, 0);
        view.dispatchTouchEvent(event);
        // recycle hands the obtained event back to the pool once it has been dispatched.
        event.recycle();
    }
}
