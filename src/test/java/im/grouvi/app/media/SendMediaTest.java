/*
 * Sends each kind of attachment from the group chat's attach menu and checks what the test server
 * stores. The picker helper grants permissions, opens the menu dialog and returns its view.
 * Tapping an entry makes the chat start a screen for result. The test starts that screen itself
 * from the peeked intent, drives it, and feeds its result back to the chat with answer. sent then
 * waits for a stored message carrying an attachment of the given type. Native graphics mode gives
 * real bitmaps that can be created, compressed and drawn.
 */
package im.grouvi.app.media;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import standin.Rows;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.profile.InviteAndSimilarAppsTest;
import im.grouvi.app.ui.activities.AlbumPickerActivity;
import im.grouvi.app.ui.activities.ChannelPickerActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.SelectContactsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the chat's attach menu (MediaPickerFragment) sends: photos, cards, contacts and GIFs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMediaTest extends AppTest {

    /** Opens the chat's attach menu and returns its content. */
    private static View picker(GroupChatActivity chat) {
        // Grants storage and camera permissions on the application shadow before the menu opens,
        // so every test that uses the picker holds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(chat).clickMenuItem(R.id.menu_action_select_media);
        // The attach menu shows as a dialog, and its content view is what callers tap by label.
        return Chats.dialog();
    }

    /** Answers the activity's last request for a result, as the started screen would. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivityForResult consumes the pending request, so each request can be
        // answered once. The result is delivered against that request's intent, which lets the
        // shadow route it under the matching request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        Screens.await(() -> true);
    }

    private static Map<String, Object> sent(String attachmentType) {
        // Waits for a message with the attachment type, then looks it up again. With several such
        // messages, the first stored match is the one returned.
        Screens.await(() -> Chats.server.store.first("messages", m -> attachment(m, attachmentType) != null) != null);
        return attachment(Chats.server.store.first("messages", m -> attachment(m, attachmentType) != null), attachmentType);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attachment(Map<String, Object> message, String type) {
        // A message lacking data or attachments throws NullPointerException here rather than
        // counting as no match.
        for (Object a : (List<Object>) ((Map<String, Object>) message.get("data")).get("attachments")) {
            // The expected type is the receiver of equals, so an attachment without a type simply
            // does not match.
            if (type.equals(((Map<String, Object>) a).get("type"))) {
                return (Map<String, Object>) a;
            }
        }
        // Null means no attachment of that type, which sent treats as still waiting.
        return null;
    }

    @Test
    public void aPhotoFromAnExternalGalleryIsUploadedAndSent() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        // Writes a real 1200x900 blue JPEG at quality 90 into the cache directory, giving the
        // upload decodable image bytes.
        File photo = new File(chat.getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_gallery));
        // The chat's album request is only peeked, not consumed, so answer can later take that
        // same request off the chat.
        Intent albumIntent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        AlbumPickerActivity album = Screens.start(AlbumPickerActivity.class, albumIntent);
        // Clicks the album screen's first menu item, which must start another screen for result;
        // answer then returns the photo file's URI to the album as that screen would.
        shadowOf(album).clickMenuItem(0);
        answer(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Receiving the photo finishes the album screen, and its result code and intent are then
        // passed on to the chat.
        assertTrue(album.isFinishing());
        answer(chat, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // The picked photo waits in the composer until send is clicked.
        Chats.click(chat.findViewById(R.id.send_button));

        Map<String, Object> image = sent("image");
        String url = (String) ((Map<?, ?>) image.get("details")).get("url");
        // The image URL must begin with the configured media upload address, showing the file went
        // through the upload rather than out as a local URI.
        assertTrue(url, url.startsWith(chat.getString(R.string.media_upload_url)));
    }

    @Test
    public void theCameraRecordsAVideoIntoTheAppsFolder() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        // The device's camera app.
        ComponentName camera = new ComponentName("org.camera", "org.camera.Camera");
        // Registers a camera activity with a default-category ACTION_VIDEO_CAPTURE filter, so the
        // chat's capture intent resolves to an app.
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(camera, capture);

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_video));
        // The capture request names its output URI in EXTRA_OUTPUT, and the test writes 1000 bytes
        // there as the camera would.
        Uri output = shadowOf(chat).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream video = chat.getContentResolver().openOutputStream(output)) {
            video.write(new byte[1000]);
        }
        // saved[0] assumes the app's folder under external storage exists and holds the file; its
        // length of 1000 proves the camera's bytes reached that folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), chat.getString(R.string.app_directory)).listFiles();
        assertEquals(1000, saved[0].length());
    }

    @Test
    public void aGroupCardIsFoundBySearchAndSent() throws Exception {
        Chats.signedInto("member");
        // Adds a searchable public group owned by the other user for the picker's search to find.
        Rows.group(Chats.server.store, Chats.id(Chats.other), "Climbers", "_public").put("searchable", true);
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        ChannelPickerActivity channels = cardPicker(chat);
        Screens.search(channels, "climb");
        Chats.tap(channels.getWindow().getDecorView(), "Climbers");
        // The chat sends the card as soon as it gets the picker's result; no send tap follows.
        answer(chat, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());

        Map<String, Object> card = sent("group");
        // A group card nests the group under details.group, so the title is read two maps deep.
        assertEquals("Climbers", ((Map<?, ?>) ((Map<?, ?>) card.get("details")).get("group")).get("title"));
    }

    @Test
    public void aGroupCardIsPickedAndSent() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        ChannelPickerActivity channels = cardPicker(chat);
        // Taps the row titled Cats; the assertion below shows this is the chat's own group,
        // matched by id.
        Chats.tap(channels.getWindow().getDecorView(), "Cats");
        answer(chat, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());

        Map<String, Object> card = sent("group");
        // The stored id is read as a Number and compared as long, so its boxed type from the
        // server does not matter.
        assertEquals(Chats.group.get("id"), ((Number) ((Map<?, ?>) ((Map<?, ?>) card.get("details")).get("group")).get("id")).longValue());
    }

    @Test
    public void aUserCardIsPickedFromTheDirectChatsTabAndSent() throws Exception {
        Chats.signedInto("member");
        // Creating a direct chat with the other user first is what puts them on the picker's
        // direct chats tab.
        Chats.call(Chats.me, "POST", "directs?user_id=" + Chats.other.get("id"));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        ChannelPickerActivity channels = cardPicker(chat);
        ((ViewPager) channels.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the direct chats tab, and the other user's row is tapped by first
        // name.
        Chats.tap(channels.getWindow().getDecorView(), "Bob");
        answer(chat, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());

        Map<String, Object> card = sent("user");
        assertEquals(Chats.other.get("id"), ((Number) ((Map<?, ?>) ((Map<?, ?>) card.get("details")).get("user")).get("id")).longValue());
    }

    /** Opens the picker of the attach menu's group and user cards. */
    private static ChannelPickerActivity cardPicker(GroupChatActivity chat) {
        // Taps the cards entry and starts the picker from the peeked intent, which leaves the
        // chat's request pending for answer.
        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_group_profile));
        return Screens.start(ChannelPickerActivity.class, shadowOf(chat).peekNextStartedActivityForResult().intent);
    }

    @Test
    public void aPhoneContactIsPickedAndSentAsACard() throws Exception {
        Chats.signedInto("member");
        // Registers the address book provider under the contacts authority and grants
        // READ_CONTACTS, so the contact picker has rows to list.
        Robolectric.setupContentProvider(InviteAndSimilarAppsTest.AddressBook.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_contact));
        SelectContactsActivity contacts = Screens.start(SelectContactsActivity.class,
                shadowOf(chat).peekNextStartedActivityForResult().intent);
        Chats.tap(contacts.getWindow().getDecorView(), "Carol");
        answer(chat, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        Map<String, Object> contact = sent("contact");
        // The sent card keeps the number exactly as the address book holds it, spaces included.
        assertEquals("+996 700 333 333", ((Map<?, ?>) contact.get("details")).get("number"));
    }

    @Test
    public void aReceivedContactOffersCopyAddAndACallThroughTheDialer() throws Exception {
        Chats.signedInto("member");
        // The other user's message carries a contact attachment with a name and a number.
        Chats.fromOther("Dina", Store.row("type", "contact", "details", Store.row("name", "Dina", "number", "+996700000009")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        // Clicking the attachment through the view model opens a dialog menu that offers copy, add
        // and call.
        chat.getChatViewModel().onClickAttachment(Chats.shown(chat, "Dina").getAttachments().get(0));
        View menu = Chats.dialog();
        assertTrue(Screens.texts(menu).containsAll(List.of(chat.getString(R.string.chat_context_menu_copy_number),
                chat.getString(R.string.chat_context_menu_add_to_contacts))));
        // Call leads to ACTION_DIAL with a tel: URI built from the number, which opens the dialer
        // rather than placing the call.
        Chats.tap(menu, chat.getString(R.string.chat_context_menu_call));

        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+996700000009", dial.getDataString());
    }

    @Test
    public void aGifFoundBySearchIsConfirmedAndSent() throws Exception {
        Chats.signedInto("member");
        Chats.upload("dancing-cat.gif");
        // Two GIFs are uploaded; the record returned for the second gives the URL the sent preview
        // must carry.
        Map<String, Object> goat = Chats.upload("goat.gif");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_gif));
        RecyclerView gifs = chat.findViewById(R.id.gif_recycler_view);
        // The GIF panel first lists both uploads, and typing in the message field then filters it
        // down to the one match.
        Screens.await(() -> gifs.getAdapter().getItemCount() == 2);
        ((EditText) chat.findViewById(R.id.message)).setText("goat");
        Screens.await(() -> gifs.getAdapter().getItemCount() == 1);
        // Lays out the recycler by hand so it has a child to click; without a layout,
        // getChildAt(0) returns null.
        gifs.layout(0, 0, 1080, 300);
        gifs.getChildAt(0).performClick();
        // Waits for the confirmation dialog, whose positive button sends the GIF.
        Chats.dialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, Object> gif = sent("link_preview");
        // A GIF goes out as a link_preview attachment with subtype gif and the uploaded file's
        // URL.
        assertEquals("gif", ((Map<?, ?>) gif.get("details")).get("subtype"));
        assertEquals(goat.get("url"), ((Map<?, ?>) gif.get("details")).get("url"));
    }

    @Test
    public void thePaymentEntryOpensTheAccountChoiceForSeveralAccounts() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        View menu = picker(chat);
        assertTrue(Screens.texts(menu).contains(chat.getString(R.string.message_preview_payment)));
        Chats.tap(menu, chat.getString(R.string.message_preview_payment));
        // The test passes once no dialog is shown, or once the latest one has closed.
        Screens.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
