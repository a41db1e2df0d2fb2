/*
 * Drives ShareOnGrouviReceiverActivity with ACTION_SEND intents built in the test and checks the
 * results against the StandInServer's message store. With no one signed in, the screen must finish
 * and hand over to MainActivity with a login alert. With Ann signed in, the test picks chats in
 * the recycler view, presses the bottom button and waits for a matching message row in each picked
 * channel. sharePicture writes a small JPEG under the app's folder on external storage and shares
 * it by file or FileProvider URI, granting the storage permission before any chat is picked.
 */
package im.grouvi.app.explore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.ShareOnGrouviReceiverActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static im.grouvi.app.explore.Explore.group;
import static im.grouvi.app.explore.Explore.id;
import static im.grouvi.app.explore.Explore.next;
import static im.grouvi.app.explore.Explore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text and pictures shared from another app into chats picked on ShareOnGrouviReceiverActivity. */
public class ShareTest extends AppTest {

    @Test
    public void signedOutShareGoesToMainActivityWithItsAlert() throws Exception {
        // No user is signed in here, so the receiver is expected to finish at once instead of
        // listing chats.
        StandInServer.start();
        ShareOnGrouviReceiverActivity screen = Screens.start(ShareOnGrouviReceiverActivity.class, text("Hello"));
        assertTrue(screen.isFinishing());
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The alert arrives as a string resource id in the "key_alert_text" extra; the default 0
        // makes the assertion fail when the extra is absent.
        assertEquals(R.string.login_you_need_to_login, main.getIntExtra("key_alert_text", 0));
    }

    @Test
    public void textWithALinkGoesToEachPickedChat() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> jazz = group(server, me, "Jazz club", "music");
        Map<String, Object> chess = group(server, me, "Chess corner", "games");
        // Choir is seeded but never picked, so the loop below checks only the two picked channels.
        group(server, me, "Choir", "music");
        SignIn.as(server, me);

        // The shared text holds a URL, and the loop below expects the whole string posted
        // unchanged, link included.
        ShareOnGrouviReceiverActivity screen = Screens.start(ShareOnGrouviReceiverActivity.class,
                text("Look at https://example.com/page now"));
        RecyclerView chats = screen.findViewById(R.id.recycler_view);
        tap(chats, "Jazz club");
        tap(chats, "Chess corner");
        screen.findViewById(R.id.bottom_button).performClick();
        assertTrue(screen.isFinishing());
        // Each picked channel needs its own message row whose channel_id matches the group's id
        // and whose data.text equals the full shared string.
        for (Map<String, Object> chat : List.of(jazz, chess)) {
            Screens.await(() -> server.store.first("messages", m -> m.get("channel_id").equals(id(chat))
                    && ((Map<?, ?>) m.get("data")).get("text").equals("Look at https://example.com/page now")) != null);
        }
    }

    @Test
    public void pictureWaitsForTheStoragePermissionThenGoesToTheChat() throws Exception {
        sharePicture(false);
    }

    /** A gallery app hands a content:// picture, copied into the media cache folder that a new install lacks. */
    @Test
    public void aGalleryAppsPictureGoesToTheChat() throws Exception {
        sharePicture(true);
    }

    private static void sharePicture(boolean byContentUri) throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> jazz = group(server, me, "Jazz club", "music");
        SignIn.as(server, me);
        Context app = RuntimeEnvironment.getApplication();
        // The picture goes into a folder named by the app_directory string under external storage;
        // mkdirs comes first because FileOutputStream does not create missing parent folders.
        File picture = new File(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_directory)), "cat.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 ARGB bitmap, compressed as JPEG at quality 90, gives a real image file to
            // share.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // "im.grouvi.app.provider" is the authority handed to FileProvider; the flag chooses
        // between that content URI and a file URI.
        Uri uri = byContentUri ? FileProvider.getUriForFile(app, "im.grouvi.app.provider", picture) : Uri.fromFile(picture);

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        ShareOnGrouviReceiverActivity screen = Screens.start(ShareOnGrouviReceiverActivity.class, send);
        // Runs queued main-looper work for up to 3 seconds so the screen can ask for the
        // permission; it must still be open afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back after grantPermissions, so the test calls
        // onRequestPermissionsResult itself with the last request's code and 0, which is
        // PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());

        tap(screen.findViewById(R.id.recycler_view), "Jazz club");
        screen.findViewById(R.id.bottom_button).performClick();
        // Passes once a message row in Jazz club's channel has a non-empty attachments list.
        Screens.await(() -> server.store.first("messages", m -> m.get("channel_id").equals(id(jazz))
                && !((List<?>) ((Map<?, ?>) m.get("data")).get("attachments")).isEmpty()) != null);
    }

    private static Intent text(String text) {
        // A text/plain share carrying the text in EXTRA_TEXT, as another app would send it.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
