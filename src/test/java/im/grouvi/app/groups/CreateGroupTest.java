/*
 * Walks CreateGroupActivity's three-step pager against a StandInServer that already has a public
 * "Hikers" group. Step one must reject "hikers" with the name-taken warning, then accept
 * "Climbers" and move the pager to page 1. Steps two and three pick private and worldwide. The
 * created channel row is then checked, and every started activity is drained in order; step finds
 * each step's view by its fragment class.
 */
package im.grouvi.app.groups;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.CreateGroupActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.fragments.CreateGroupStepOneFragment;
import im.grouvi.app.ui.fragments.CreateGroupStepThreeFragment;
import im.grouvi.app.ui.fragments.CreateGroupStepTwoFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreateGroupTest extends AppTest {

    @Test
    public void aTakenNameStaysOnTheFirstStepThenAPrivateGroupIsMadeAndItsChatOpens() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Groups.create(server, me, "Hikers", "_public");
        CreateGroupActivity screen = Screens.start(CreateGroupActivity.class, new Intent());
        ViewPager pager = screen.findViewById(R.id.activity_create_group_view_pager);

        View one = step(screen, CreateGroupStepOneFragment.class);
        ((EditText) one.findViewById(R.id.name_edit_text)).setText("hikers");
        // "hikers" differs from the existing "Hikers" only in case, so the error shows that the
        // name check ignores case.
        one.findViewById(R.id.create_group_button).performClick();
        TextInputLayout name = one.findViewById(R.id.name_layout);
        // The error appears only after the server answers, so the test waits for it before
        // comparing the text.
        Screens.await(() -> name.getError() != null);
        assertEquals(screen.getString(R.string.main_groups_create_group_group_name_already_exists_warning), name.getError());
        ((EditText) one.findViewById(R.id.name_edit_text)).setText("Climbers");
        one.findViewById(R.id.create_group_button).performClick();
        // Page index 1 is step two, reached only once the name passes.
        Screens.await(() -> pager.getCurrentItem() == 1);

        View two = step(screen, CreateGroupStepTwoFragment.class);
        two.findViewById(R.id.step_two_radio_private).performClick();
        two.findViewById(R.id.create_group_button).performClick();
        View three = step(screen, CreateGroupStepThreeFragment.class);
        three.findViewById(R.id.step_three_radio_worldwide).performClick();
        // The private and worldwide choices are expected to store privacy "_private" and local
        // false on the channel row.
        three.findViewById(R.id.create_group_button).performClick();

        // The channel row is read only after at least one activity has been started, which marks
        // the end of creation.
        Screens.await(() -> shadowOf(screen.getApplication()).peekNextStartedActivity() != null);
        Map<String, Object> group = server.store.first("channels", c -> "Climbers".equals(c.get("title")));
        assertEquals("_private", group.get("privacy"));
        assertEquals(false, group.get("local"));
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue in
        // start order.
        for (Intent i; (i = shadowOf(screen.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        // The Groups tab, with the new group's chat on top of it.
        assertEquals(List.of(GroupChatActivity.class.getName(), MainActivity.class.getName()), started);
    }

    /**
     * Returns the view of the first fragment of that class in the support fragment manager, or
     * fails the test with the class's simple name; getView can be null if that fragment has no
     * view yet.
     */
    private static View step(CreateGroupActivity screen, Class<? extends Fragment> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }
}
