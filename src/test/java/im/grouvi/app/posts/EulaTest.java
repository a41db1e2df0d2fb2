/*
 * Starts RichTextActivity with an empty Intent and checks that its title and text views both hold
 * text. Then it taps the close button with the Posts tap helper and expects the activity to be
 * finishing.
 */
package im.grouvi.app.posts;

import android.content.Intent;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.RichTextActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class EulaTest extends Posts {

    @Test
    public void theEulaShowsItsTitleAndTextAndCloses() {
        RichTextActivity screen = Screens.start(RichTextActivity.class, new Intent());
        assertTrue(((TextView) screen.findViewById(R.id.activity_rich_text_title)).getText().length() > 0);
        assertTrue(((TextView) screen.findViewById(R.id.activity_rich_text_text)).getText().length() > 0);
        tap(screen.findViewById(R.id.activity_rich_text_close));
        // tap already idles the main looper for 200 ms, so the close handler has run by the time
        // finishing is checked.
        assertTrue(screen.isFinishing());
    }
}
