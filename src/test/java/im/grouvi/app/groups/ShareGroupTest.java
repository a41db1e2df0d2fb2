package im.grouvi.app.groups;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.ShareGroupActivity;

import java.util.Map;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ShareGroupTest extends AppTest {

    @Test
    public void theInvitationLinkAndACommentGoToTheChosenChat() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Rows.user(server.store, "Ann", null, "996700123456", null);
        Map<String, Object> direct = Rows.direct(server.store, (Long) me.get("id"), (Long) Groups.user(server, "Bob").get("id"));
        SignIn.as(server, me);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        String link = Groups.channel(group).getDeeplinkUrl();
        // Granted before the screen starts, so the contacts list loads with the permission already
        // in place.
        shadowOf(Groups.context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShareGroupActivity screen = Screens.start(ShareGroupActivity.class,
                ShareGroupActivity.Companion.getIntent(Groups.context(), "Join Hikers: " + link, null, link, true));

        Groups.click(Screens.row(screen.findViewById(R.id.activity_contacts_list_recycler), "Bob"), "Bob");
        screen.findViewById(R.id.activity_contacts_list_invite_button).performClick();
        AlertDialog comment = Groups.dialog(screen, "comment_input_dialog");
        ((EditText) comment.findViewById(R.id.comment_input_edit_text)).setText("Come walk with us");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Counts only messages in Ann and Bob's direct channel. Two are expected: the shared text
        // and the typed comment.
        Screens.await(() -> server.store.where("messages", m -> m.get("channel_id").equals(direct.get("id"))).size() == 2);
        // Once it has sent, the screen finishes itself, so the test waits for that instead of
        // checking at once.
        Screens.await(screen::isFinishing);
    }
}
