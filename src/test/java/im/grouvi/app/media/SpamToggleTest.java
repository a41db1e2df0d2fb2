/*
 * Checks that a message marked as spam is drawn collapsed with a toggle, and that tapping one
 * message's toggle expands only that message. The drawn helper renders a message's view into a
 * bitmap and scans it for a pixel of an exact colour, which marks where a toggle is painted. The
 * test taps that point with a down and an up touch event. The xxhdpi qualifier and native graphics
 * give real pixels to find.
 */
package im.grouvi.app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import im.grouvi.app.AppTest;
import im.grouvi.app.Screens;
import im.grouvi.app.core.MessagesManager;
import im.grouvi.app.entity.Action;
import im.grouvi.app.ui.activities.GroupChatActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A message reported as spam shows collapsed, and its toggle (drawn with the message) shows or hides it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class SpamToggleTest extends AppTest {

    /** Where the message's view, as drawn, shows the colour (a spam toggle's placeholder), or null. */
    private static Point drawn(GroupChatActivity chat, String text, int color) {
        View view = Chats.viewOf(chat, text);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Scans top to bottom, then left to right, and returns the first match, so the point is
        // the coloured area's top-left edge; the colour must match exactly, alpha included.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return new Point(x, y);
                }
            }
        }
        return null;
    }

    @Test
    public void aTappedSpamToggleShowsItsMessageWhileTheOtherStaysHidden() throws Exception {
        // Opaque colours of the toggle: show is drawn while a message is collapsed, hide once it
        // is expanded.
        int show = 0xFF1E88E5;
        int hide = 0xFFE53935;
        Chats.signedInto("member");
        Chats.fromOther("Cheap pills");
        Chats.fromOther("Buy now");
        // Their pushes are stored before the chat opens: one that reaches the chat during its first load shows twice.
        Screens.await(() -> MessagesManager.INSTANCE.getLast(Chats.id(Chats.group), 2).toBlocking().single().size() == 2);
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        for (String text : List.of("Cheap pills", "Buy now")) {
            // Marks each message as spam, and waits until Unspam is offered, which confirms the
            // mark before the next message is handled.
            Chats.choose(chat, Chats.shown(chat, text), Action.Spam);
            Screens.await(() -> Chats.offered(chat, Chats.shown(chat, text), Action.Unspam));
        }
        // Both messages must draw the show toggle before any tap, since the tap point is taken
        // from that colour.
        Screens.await(() -> drawn(chat, "Cheap pills", show) != null && drawn(chat, "Buy now", show) != null);

        View first = Chats.viewOf(chat, "Cheap pills");
        Point toggle = drawn(chat, "Cheap pills", show);
        long now = SystemClock.uptimeMillis();
        // A down and, 50 ms later, an up at the found pixel make a tap inside the first message's
        // view.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, toggle.x, toggle.y, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toggle.x, toggle.y, 0));
        Screens.await(() -> drawn(chat, "Cheap pills", hide) != null);

        // Only the tapped message expands; the other still draws its show toggle and no hide
        // toggle.
        assertFalse(Chats.shown(chat, "Cheap pills").isSpamCollapsed());
        assertNotNull(drawn(chat, "Buy now", show));
        assertNull(drawn(chat, "Buy now", hide));
    }
}
