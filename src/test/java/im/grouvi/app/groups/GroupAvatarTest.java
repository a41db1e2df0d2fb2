/*
 * Gives Ann's group a picture and a thumbnail through a PUT as its owner, then opens
 * GroupAvatarViewActivity with the Companion intent. onMediaRemove is called on the screen
 * directly. Once the screen finishes, both picture fields on the channel row must be null.
 */
package im.grouvi.app.groups;

import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.GroupAvatarViewActivity;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class GroupAvatarTest extends AppTest {

    @Test
    public void theOwnerRemovesTheGroupPicture() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        // Both fields are set first, so the later null checks show that the removal cleared each
        // of them.
        Groups.call(server, me, "PUT", "groups/" + group.get("id"),
                Store.row("picture", "http://127.0.0.1:8480/media/a.jpg", "picture_thumb", "http://127.0.0.1:8480/media/t.jpg"));
        GroupAvatarViewActivity screen = Screens.start(GroupAvatarViewActivity.class,
                GroupAvatarViewActivity.Companion.getIntent(Groups.context(), Groups.channel(group), true));

        // Called directly instead of through the screen's menu or buttons.
        screen.onMediaRemove();
        Screens.await(screen::isFinishing);
        assertNull(group.get("picture"));
        assertNull(group.get("picture_thumb"));
    }
}
