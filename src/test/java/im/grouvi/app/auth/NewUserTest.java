/*
 * Gets a code for an unknown number and enters it on ShortCodeVerificationActivity, which then
 * opens CreateProfileActivity. A missing first name and the name Groupchat are each refused with
 * their own warning. A name and a JPEG avatar are then saved. The test checks the stored user row,
 * the signed-in user in AppSession and that the avatar URL serves an image.
 */
package im.grouvi.app.auth;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.backend.ApiClient;
import im.grouvi.app.entity.User;
import im.grouvi.app.ui.activities.CreateProfileActivity;
import im.grouvi.app.ui.activities.ShortCodeVerificationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A number the server doesn't know leads to CreateProfileActivity; the profile is made with its avatar. */
public class NewUserTest extends AppTest {

    @Test
    public void unknownNumberMakesAProfileWithAnAvatar() throws Exception {
        StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The code is requested through the API before the screen opens, and the call blocks until
        // it finishes so the server has a code for the number to give back below.
        ApiClient.INSTANCE.getService().authCode("1", "2015550123").toBlocking().lastOrDefault(null);
        Activity codeScreen = Screens.start(ShortCodeVerificationActivity.class,
                ShortCodeVerificationActivity.Companion.createIntent(app, "phone", "12015550123", "1", "2015550123", "US"));
        ((EditText) codeScreen.findViewById(R.id.short_code_edit_text)).setText(server.signIn.code("12015550123"));
        Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        CreateProfileActivity profile = (CreateProfileActivity) Screens.follow(codeScreen);

        TextInputLayout firstNameLayout = profile.findViewById(R.id.first_name_layout);
        // An empty first name is refused at once, so the warning can be read without waiting.
        shadowOf(profile).clickMenuItem(R.id.ok_button);
        assertEquals(app.getString(R.string.profile_edit_profile_first_name_empty_warning), firstNameLayout.getError().toString());
        ((EditText) profile.findViewById(R.id.first_name_edit_text)).setText("Groupchat");
        shadowOf(profile).clickMenuItem(R.id.ok_button);
        // The reserved-word warning comes later than the empty-name one, so the test waits for an
        // error to appear.
        Screens.await(() -> firstNameLayout.getError() != null);
        assertEquals(app.getString(R.string.settings_admin_add_user_add_manually_first_name_reserved_words_warning),
                firstNameLayout.getError().toString());

        ((EditText) profile.findViewById(R.id.first_name_edit_text)).setText("Aida");
        File picture = new File(app.getCacheDir(), "me.jpg");
        // A 300 by 200 bitmap is written as a JPEG to the cache directory to serve as the chosen
        // avatar file.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.onMediaSelect(picture.getPath());
        shadowOf(profile).clickMenuItem(R.id.ok_button);
        Screens.await(profile::isFinishing);

        Map<String, Object> user = Rows.userByPhone(server.store, "12015550123");
        assertEquals("Aida", user.get("first_name"));
        // The thumbnail shows up in the stored row and in the session at different times, so the
        // test waits for both.
        Screens.await(() -> user.get("avatar_thumb") != null && AppSession.INSTANCE.getUser().getAvatarThumb() != null);
        User signedIn = AppSession.INSTANCE.getUser();
        assertEquals(user.get("id"), signedIn.getId());
        assertEquals(user.get("avatar"), signedIn.getAvatar());
        HttpURLConnection avatar = (HttpURLConnection) new URL(signedIn.getAvatar()).openConnection();
        assertEquals(200, avatar.getResponseCode());
        assertTrue(avatar.getContentType().startsWith("image/"));
    }
}
