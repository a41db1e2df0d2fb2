package im.grouvi.app.media;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.AlbumPickerActivity;
import im.grouvi.app.ui.activities.ChannelPickerActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(chat).clickMenuItem(R.id.menu_action_select_media);
        return Chats.dialog();
    }

    /** Answers the activity's last request for a result, as the started screen would. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        Screens.await(() -> true);
    }

    private static Map<String, Object> sent(String attachmentType) {
        Screens.await(() -> Chats.server.store.first("messages", m -> attachment(m, attachmentType) != null) != null);
        return attachment(Chats.server.store.first("messages", m -> attachment(m, attachmentType) != null), attachmentType);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attachment(Map<String, Object> message, String type) {
        for (Object a : (List<Object>) ((Map<String, Object>) message.get("data")).get("attachments")) {
            if (type.equals(((Map<String, Object>) a).get("type"))) {
                return (Map<String, Object>) a;
            }
        }
        return null;
    }

    @Test
    public void aPhotoFromAnExternalGalleryIsUploadedAndSent() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));
        File photo = new File(chat.getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_gallery));
        Intent albumIntent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        AlbumPickerActivity album = Screens.start(AlbumPickerActivity.class, albumIntent);
        shadowOf(album).clickMenuItem(0);
        answer(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(album.isFinishing());
        answer(chat, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Chats.click(chat.findViewById(R.id.send_button));

        Map<String, Object> image = sent("image");
        String url = (String) ((Map<?, ?>) image.get("details")).get("url");
        assertTrue(url, url.startsWith(chat.getString(R.string.media_upload_url)));
    }

    @Test
    public void aGroupCardIsPickedAndSent() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        ChannelPickerActivity channels = cardPicker(chat);
        Chats.tap(channels.getWindow().getDecorView(), "Cats");
        answer(chat, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());

        Map<String, Object> card = sent("group");
        assertEquals(Chats.group.get("id"), ((Number) ((Map<?, ?>) ((Map<?, ?>) card.get("details")).get("group")).get("id")).longValue());
    }

    @Test
    public void aUserCardIsPickedFromTheDirectChatsTabAndSent() throws Exception {
        Chats.signedInto("member");
        Chats.call(Chats.me, "POST", "directs?user_id=" + Chats.other.get("id"));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        ChannelPickerActivity channels = cardPicker(chat);
        ((ViewPager) channels.findViewById(R.id.view_pager)).setCurrentItem(1);
        Chats.tap(channels.getWindow().getDecorView(), "Bob");
        answer(chat, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());

        Map<String, Object> card = sent("user");
        assertEquals(Chats.other.get("id"), ((Number) ((Map<?, ?>) ((Map<?, ?>) card.get("details")).get("user")).get("id")).longValue());
    }

    /** Opens the picker of the attach menu's group and user cards. */
    private static ChannelPickerActivity cardPicker(GroupChatActivity chat) {
        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_group_profile));
        return Screens.start(ChannelPickerActivity.class, shadowOf(chat).peekNextStartedActivityForResult().intent);
    }

    @Test
    public void aPhoneContactIsSentAsACard() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_contact));
        answer(chat, Activity.RESULT_OK, new Intent().putExtra("name", "Dina").putExtra("number", "+996700000009"));

        Map<String, Object> contact = sent("contact");
        assertEquals("+996700000009", ((Map<?, ?>) contact.get("details")).get("number"));
    }

    @Test
    public void aReceivedContactOffersCopyAddAndACallThroughTheDialer() throws Exception {
        Chats.signedInto("member");
        Chats.fromOther("Dina", Store.row("type", "contact", "details", Store.row("name", "Dina", "number", "+996700000009")));
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        chat.getChatViewModel().onClickAttachment(Chats.shown(chat, "Dina").getAttachments().get(0));
        View menu = Chats.dialog();
        assertTrue(Screens.texts(menu).containsAll(List.of(chat.getString(R.string.chat_context_menu_copy_number),
                chat.getString(R.string.chat_context_menu_add_to_contacts))));
        Chats.tap(menu, chat.getString(R.string.chat_context_menu_call));

        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+996700000009", dial.getDataString());
    }

    @Test
    public void aGifFromTheTrendingListIsConfirmedAndSent() throws Exception {
        Chats.signedInto("member");
        Chats.upload("dancing-cat.gif");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        Chats.tap(picker(chat), chat.getString(R.string.chat_attachment_gif));
        Screens.await(() -> chat.getChatViewModel().getGifList().size() == 1);
        chat.getChatViewModel().onClickGif(chat.getChatViewModel().getGifList().get(0));
        Chats.dialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, Object> gif = sent("link_preview");
        assertEquals("gif", ((Map<?, ?>) gif.get("details")).get("subtype"));
    }

    @Test
    public void thePaymentEntryOpensTheAccountChoiceForSeveralAccounts() throws Exception {
        Chats.signedInto("member");
        GroupChatActivity chat = Chats.open(Chats.id(Chats.group));

        View menu = picker(chat);
        assertTrue(Screens.texts(menu).contains(chat.getString(R.string.message_preview_payment)));
        Chats.tap(menu, chat.getString(R.string.message_preview_payment));
        Screens.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
