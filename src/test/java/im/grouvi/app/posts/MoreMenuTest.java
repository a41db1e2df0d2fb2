/*
 * Opens the first post's more menu in the Posts tab three times and picks rows 0, 1 and 2 in turn
 * through choose. Row 0 must put a message into a _personal channel the reader is a member of. Row
 * 1 must start a chooser intent, and row 2 must add a BottomForwardFragment.
 */
package im.grouvi.app.posts;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import standin.Rows;

import im.grouvi.app.R;
import im.grouvi.app.ui.fragments.BottomForwardFragment;
import im.grouvi.app.ui.fragments.PostsFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreMenuTest extends Posts {

    @Test
    public void aPostIsSavedSharedAndForwardedFromItsMoreButton() throws Exception {
        Map<String, Object> reader = start(1);
        PostsFragment tab = postsTab();
        RecyclerView list = list(tab);
        await(() -> !titles(list).isEmpty());

        choose(tab, list, 0);
        Map<String, Object> saved = server.store.first("channels", c -> "_personal".equals(c.get("privacy"))
                && Rows.membershipOf(server.store, (Long) reader.get("id"), (Long) c.get("id")) != null);
        // saved is looked up once, right after the tap, so the personal channel must already exist
        // by then; only the message in it is awaited.
        await(() -> server.store.first("messages", m -> m.get("channel_id").equals(saved.get("id"))) != null);

        choose(tab, list, 1);
        // getNextStartedActivity takes the intent off the queue, so starts made by later rows are
        // not mixed up with it.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        choose(tab, list, 2);
        assertTrue(tab.getActivity().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomForwardFragment));
    }

    /** The first post's more button, then the menu's row: save, share or forward. */
    static void choose(PostsFragment tab, RecyclerView list, int row) {
        // Each call opens the menu anew from child 0, the first laid-out row, and finds the sheet
        // by its fragment tag.
        tap(list.getChildAt(0).findViewById(kg.jia.R.id.more_button));
        DialogFragment menu = (DialogFragment) tab.getActivity().getSupportFragmentManager()
                .findFragmentByTag("open_bottom_context_menu");
        RecyclerView rows = menu.getDialog().findViewById(R.id.bottom_sheet_action_recycler);
        tap(rows.getChildAt(row));
    }
}
