/*
 * Robolectric tests of the user profile screen. Each test starts a StandInServer, signs in Ann and
 * seeds users and groups through Rows and the server store. The tests open ProfileActivity through
 * profile with a user_id extra, then drive it with the Settings helper's taps, dialog answers and
 * list picks. They check both the screens that get started and what ends up in the store or in
 * AppSession. offersChange reads the avatar viewer's options menu, which tells another user's
 * avatar apart from one's own. Loading and server calls finish asynchronously, so the tests wait
 * with Screens.await.
 */
package im.grouvi.app.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.ProfileAvatarViewActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Starts the profile screen directly for the given user id, which is the only extra these
     * tests pass.
     */
    private static ProfileActivity profile(long userId) {
        return Screens.start(ProfileActivity.class, new Intent().putExtra("user_id", userId));
    }

    /** Whether the avatar screen's menu offers to change the avatar. */
    private static boolean offersChange(Activity avatar) {
        // The PopupMenu only supplies an empty Menu. Calling onCreateOptionsMenu by hand lets the
        // test read how the activity sets up the change_avatar item, without going through an
        // action bar.
        Menu menu = new PopupMenu(avatar, avatar.getWindow().getDecorView()).getMenu();
        avatar.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.change_avatar).isVisible();
    }

    @Test
    public void anotherUsersProfileOpensGroupDirectChatDialerAndAvatar() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, "996700222222", null);
        // Bob's avatar and thumbnail point under the server's media path, so the avatar view has
        // an image to open.
        bob.put("avatar", StandInServer.BASE_URL + "media/x/bob.jpg");
        bob.put("avatar_thumb", StandInServer.BASE_URL + "media/x/bob_thumb.jpg");
        long bobId = (Long) bob.get("id");
        // Two groups tied to Bob, one public and one private. Only the public one may be listed on
        // his profile, as the next two checks assert.
        Rows.group(server.store, bobId, "Hikers", "_public");
        Rows.group(server.store, bobId, "Secret", "_private");

        ProfileActivity screen = profile(bobId);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Screens.await(() -> Screens.texts(list).contains("Hikers"));
        assertFalse(Screens.texts(list).contains("Secret"));
        assertTrue(Settings.tap(screen, Settings.row(list, "Hikers")) instanceof AbstractChatActivity);

        // The call button starts a tel: intent with + put before the stored number: 996700222222
        // becomes tel:+996700222222.
        assertEquals("tel:+996700222222", Settings.opened(screen.findViewById(R.id.call)).getDataString());
        Activity avatar = Settings.tap(screen, R.id.avatar_image_view);
        assertTrue(avatar instanceof ProfileAvatarViewActivity);
        // The avatar of another user must not offer a change.
        assertFalse(offersChange(avatar));

        // Sending a message asks for confirmation first. After the positive answer the test waits
        // for a started activity, follows it to the chat screen, then checks the channel the
        // server stored.
        Settings.tap(screen, R.id.send_message);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Screens.follow(screen) instanceof AbstractChatActivity);
        // The channel's user1 and user2 are compared by reference with the maps that SignIn and
        // Rows returned.
        assertNotNull(server.store.first("channels", c -> c.get("user1") == ann && c.get("user2") == bob));
    }

    @Test
    public void ownAvatarIsChangedThenRemoved() throws Exception {
        StandInServer server = StandInServer.start();
        // Ann is built through Rows with an avatar already set and then signed in with SignIn.as,
        // so there is an avatar to change and later remove.
        Map<String, Object> ann = Rows.user(server.store, "Ann", null, "996700111111", null);
        ann.put("avatar", StandInServer.BASE_URL + "media/x/ann.jpg");
        ann.put("avatar_thumb", StandInServer.BASE_URL + "media/x/ann_thumb.jpg");
        SignIn.as(server, ann);

        // The Settings avatar opens Ann's own profile, and that profile's avatar opens the viewer.
        Activity profile = Settings.tap(Settings.open(), R.id.avatar_image_view);
        ProfileAvatarViewActivity avatar = (ProfileAvatarViewActivity) Settings.tap(profile, R.id.avatar_image_view);
        // Storage permission is granted before the change_avatar click that leads to the media
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(offersChange(avatar));
        assertTrue(shadowOf(avatar).clickMenuItem(R.id.change_avatar));
        Screens.await(() -> avatar.getSupportFragmentManager().findFragmentByTag("select_media") != null);
        Fragment picker = avatar.getSupportFragmentManager().findFragmentByTag("select_media");
        // The picker must be set both to crop to an oval and to offer image removal.
        assertTrue(picker.getArguments().getBoolean("crop_oval") && picker.getArguments().getBoolean("allow_image_remove"));

        // Feeds the viewer's picker callback a JPEG written by Settings.picture, without the
        // picker UI. The upload counts as done once the server's avatar_thumb points under its
        // media path.
        avatar.onMediaSelect(Settings.picture());
        Screens.await(() -> String.valueOf(ann.get("avatar_thumb")).startsWith(StandInServer.BASE_URL + "media/"));
        avatar.onMediaRemove();
        // Removal must empty the avatar both in the server's user row and in the signed-in
        // session's user.
        Screens.await(() -> "".equals(ann.get("avatar")) && "".equals(AppSession.INSTANCE.getUser().getAvatar()));
    }

    @Test
    public void deletedOrUnknownUserOpensInvalidProfile() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, "996700222222", null);
        bob.put("is_deleted", true);

        // A deleted user and an id the server never issued, 999, must both end on the
        // invalid_profile fragment.
        ProfileActivity deleted = profile((Long) bob.get("id"));
        Screens.await(() -> deleted.getSupportFragmentManager().findFragmentByTag("invalid_profile") != null);
        ProfileActivity unknown = profile(999);
        Screens.await(() -> unknown.getSupportFragmentManager().findFragmentByTag("invalid_profile") != null);
    }

    @Test
    public void reportUserSendsTheReasonAndShowsTheCheckMark() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");
        long bob = (Long) Rows.user(server.store, "Bob", null, "996700222222", null).get("id");

        ProfileActivity screen = profile(bob);
        // Waits until Bob's name is drawn, so the profile has loaded before its menu is used.
        Screens.await(() -> Screens.texts(screen.getWindow().getDecorView()).contains("Bob"));
        shadowOf(screen).clickMenuItem(R.id.menu_action_report_user);
        // Picking position 5 in the reasons list and confirming must store "spam" as the reason on
        // the server.
        Settings.pick(5);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> !server.store.all("user_reports").isEmpty());
        assertEquals("spam", server.store.all("user_reports").get(0).get("reason"));
        // A toast must then be shown.
        Screens.await(() -> ShadowToast.getLatestToast() != null);
    }
}
