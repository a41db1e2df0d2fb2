/*
 * Robolectric tests of the Settings tab's own rows: language, chat background, powered-by, wallet,
 * updates, rating and the debug tools. Each test starts a StandInServer and a signed-in Ann, opens
 * MainActivity on Settings and taps through with the Settings helper. Some steps come from the
 * server rather than from taps. server.broker.push sends socket messages for the soft update and
 * the rating prompt, and broker.disconnect drops the device's connection after a required release
 * is stored. Results are read from Preferences, from the started intents (several must carry the
 * STORE link), from the clipboard and from the files the background screen writes.
 */
package im.grouvi.app.profile;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.ui.activities.DevLogsDetailsActivity;
import im.grouvi.app.ui.activities.HardUpdateActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.SetChatBackgroundActivity;
import im.grouvi.app.ui.activities.SettingsPaymentAccountsActivity;
import im.grouvi.app.ui.activities.SwitchLanguageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab's own rows: language, chat background, powered-by, updates, rating, debug tools and the wallet. */
public class SettingsAppTest extends AppTest {

    /**
     * The store page that the soft-update dialog, the update row, the rating prompt and the
     * hard-update button must all open as the intent's data.
     */
    private static final String STORE = "market://details?id=im.grouvi.app";

    /**
     * Removes and returns the next started intent, so each call consumes one; this lets a later
     * check see only the intent from its own tap.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns the first item of the primary clip as text; it needs something already copied, or
     * getPrimaryClip gives null.
     */
    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void languageChangeRestartsSettingsInThatLanguage() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");

        Activity screen = Settings.tap(Settings.open(), R.id.setting_language);
        assertTrue(screen instanceof SwitchLanguageActivity);
        RecyclerView list = screen.findViewById(R.id.languages);
        // The language list must hold exactly these two entries, in this order.
        assertEquals(List.of("English", "Русский"), Screens.texts(list));
        // Choosing Russian must come back on MainActivity rather than on the list, with every
        // checked label in Russian.
        Activity main = Settings.tap(screen, Settings.row(list, "Русский"));
        assertTrue(main instanceof MainActivity);
        assertTrue(Screens.texts(main.getWindow().getDecorView())
                .containsAll(List.of("Настройки", "Язык", "Русский", "Журналы разработчика")));
        // A privacy screen opened afterwards must be in Russian too, so the choice reaches screens
        // beyond the restarted tab.
        Activity privacy = Settings.tap(main, R.id.setting_privacy);
        assertTrue(Screens.texts(privacy.getWindow().getDecorView())
                .containsAll(List.of("Конфиденциальность", "Кто может вам писать", "Все")));
    }

    @Test
    public void chatBackgroundFromTheServerTheDefaultOrTheGallery() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");

        Activity screen = Settings.tap(Settings.open(), R.id.setting_chat_background);
        assertTrue(screen instanceof SetChatBackgroundActivity);
        RecyclerView list = screen.findViewById(R.id.backgrounds_list);
        // The screen writes the chosen picture and its thumbnail to these two paths; each tile is
        // checked through these files and the selected index kept in Preferences.
        File background = new File(SetChatBackgroundActivity.Background.getBGFilePath());
        File thumb = new File(SetChatBackgroundActivity.Background.getBGThumbPath());
        // Tile 2 downloads a background into both files and stores 0 as the selected index. That
        // download waits on the clock, so awaitInTime runs the looper forward 100 ms on each poll.
        Settings.tap(screen, tile(list, 2));
        Settings.awaitInTime(() -> background.length() > 0 && thumb.length() > 0);
        assertEquals(0, Preferences.INSTANCE.getSelectedBackground());

        // Tile 1 must delete both files and store DEFAULT_SELECTED.
        Settings.tap(screen, tile(list, 1));
        assertFalse(background.exists() || thumb.exists());
        assertEquals(SetChatBackgroundActivity.DEFAULT_SELECTED, Preferences.INSTANCE.getSelectedBackground());

        // The gallery result is served through the content resolver: this URI is registered to
        // stream the JPEG from Settings.picture, and the supplier opens a new stream each time it
        // is read.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        String picture = Settings.picture();
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Tile 0 starts a picker intent. Feeding RESULT_OK with the URI back as its result must
        // make the screen fill both files and store GALLERY_SELECTED.
        Intent chooser = Settings.opened(tile(list, 0));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Screens.await(() -> background.length() > 0 && thumb.length() > 0);
        assertEquals(SetChatBackgroundActivity.GALLERY_SELECTED, Preferences.INSTANCE.getSelectedBackground());
    }

    /** The background list's tile at the position, scrolled to. */
    private static View tile(RecyclerView list, int position) {
        // Scrolling and then idling the looper binds the row; without it
        // findViewHolderForAdapterPosition returns null for a position that has no holder.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void poweredByOpensTheContactLinkAndTheWalletRowItsScreen() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");

        MainActivity main = Settings.open();
        Activity poweredBy = Settings.tap(main, R.id.powered_by_view);
        // The link must open exactly the URL held in the contact-link string resource.
        assertEquals(poweredBy.getString(R.string.settings_powered_by_contact_link),
                Settings.opened(poweredBy.findViewById(R.id.powered_by_link)).getDataString());
        // The wallet row is checked only by the class name of the component it starts, without
        // following into that screen.
        assertEquals(SettingsPaymentAccountsActivity.class.getName(),
                Settings.opened(main.findViewById(R.id.setting_wallet)).getComponent().getClassName());
    }

    @Test
    public void softUpdateShowsTheAlertAndRowThenHardUpdateBlocks() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        long id = (Long) ann.get("id");

        MainActivity main = Settings.open();
        // A soft-update socket message must store the newer version and make the update row
        // visible. It also shows a dialog whose positive button opens the store page.
        server.broker.push(id, Store.row("type", "soft-update-needed", "newer_version", "3.23.0"));
        Screens.await(() -> main.findViewById(R.id.new_version_item).getVisibility() == View.VISIBLE);
        assertEquals("3.23.0", Preferences.INSTANCE.getNewerVersion());
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        // nextStarted consumes the dialog's intent, so the row tap below is checked on its own.
        assertEquals(STORE, nextStarted().getDataString());
        assertEquals(STORE, Settings.opened(main.findViewById(R.id.setting_update_available)).getDataString());

        // A required release is stored, then the device row belonging to Ann is disconnected on
        // the broker. The test waits for any started activity and follows it, and that screen must
        // be HardUpdateActivity.
        server.store.insert("releases", Store.row("platform", "android", "version", "3.24.0", "required", true));
        server.broker.disconnect((Long) server.store.first("devices", d -> d.get("user_id").equals(id)).get("id"));
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity hard = Screens.follow(main);
        assertTrue(hard instanceof HardUpdateActivity);
        assertEquals(STORE, Settings.opened(hard.findViewById(R.id.update_button)).getDataString());
    }

    @Test
    public void rateAppAskedBySocketRatesOrSaysNoThanks() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        long id = (Long) ann.get("id");

        MainActivity main = Settings.open();
        // With last_time false, the rating prompt's positive answer must open the store page and
        // set app_rated on the server.
        server.broker.push(id, Store.row("type", "rate-app", "last_time", false));
        Screens.await(() -> main.getSupportFragmentManager().findFragmentByTag("rate_app") != null);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, nextStarted().getDataString());
        Screens.await(() -> Boolean.TRUE.equals(ann.get("app_rated")));

        // app_rated is reset, so the second prompt's outcome can be seen on its own.
        ann.put("app_rated", false);
        // With last_time true, the neutral button must be hidden, and the negative answer must
        // still set app_rated to true.
        server.broker.push(id, Store.row("type", "rate-app", "last_time", true));
        Screens.await(() -> main.getSupportFragmentManager().findFragmentByTag("rate_app") != null);
        assertEquals(View.GONE, Settings.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        Settings.answer(DialogInterface.BUTTON_NEGATIVE);
        Screens.await(() -> Boolean.TRUE.equals(ann.get("app_rated")));
    }

    @Test
    public void debugToolsSwitchTheInfoAndCopyTheVersionAndLogs() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");

        MainActivity main = Settings.open();
        // The switch is checked against its value before the tap rather than a fixed value, so the
        // test holds whatever the saved preference is.
        boolean debugInfo = Preferences.INSTANCE.isShowDebugInfo();
        Settings.tap(main, R.id.message_debug_switch);
        assertEquals(!debugInfo, Preferences.INSTANCE.isShowDebugInfo());
        // Tapping the version text must copy the app name followed by " v3.22.3 (603)".
        main.findViewById(R.id.version_text_view).performClick();
        assertEquals(main.getString(R.string.app_name) + " v3.22.3 (603)", clipboard());

        // The dev-logs screen lists tags. Tapping the first one and choosing show opens
        // DevLogsDetailsActivity, whose copy action must put text ending in a newline on the
        // clipboard.
        Activity logs = Settings.tap(main, R.id.settings_dev_logs);
        RecyclerView tags = logs.findViewById(R.id.recycler_view);
        Screens.await(() -> tags.getChildCount() > 0);
        Settings.tap(logs, tags.getChildAt(0));
        shadowOf(logs).clickMenuItem(R.id.menu_action_show);
        Activity details = Screens.follow(logs);
        assertTrue(details instanceof DevLogsDetailsActivity);
        shadowOf(details).clickMenuItem(R.id.menu_action_copy);
        assertTrue(clipboard().endsWith("\n"));
    }
}
