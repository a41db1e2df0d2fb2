/*
 * Opens a post's overflow menu and drives its rows by child index: the seek bar in row 0, then
 * rows 2 and 3. It checks the values kept in Preferences and the night mode of the PostViewModel.
 */
package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import im.grouvi.app.R;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.viewmodels.PostViewModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadingSettingsTest extends Posts {

    @Test
    public void textSizeTypefaceAndNightModeAreKept() throws Exception {
        start(1);
        PostActivity screen = openNewest();
        tap(screen.findViewById(R.id.overflow_button));
        DialogFragment menu = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("open_bottom_context_menu");
        RecyclerView rows = menu.getDialog().findViewById(R.id.bottom_sheet_action_recycler);

        ((SeekBar) rows.getChildAt(0).findViewById(R.id.bottom_action_item_seek_bar)).setProgress(800);
        // This is checked with no idling after setProgress, so setting progress 800 must update
        // the increment to 4 at once.
        assertEquals(4f, Preferences.INSTANCE.getPostTextSizeIncrement(), 0f);
        // Row 2 must choose the georgia typeface and row 3 must turn night mode on.
        tap(rows.getChildAt(2));
        assertEquals("georgia", Preferences.INSTANCE.getPostTypeFace());
        tap(rows.getChildAt(3));
        assertTrue(Preferences.INSTANCE.isPostsNightModeEnabled());
        // Night mode must reach the open screen's view model as well as the stored preference.
        assertTrue(ViewModelProviders.of(screen).get(PostViewModel.class).getNightMode());
    }
}
