/*
 * Signs in a user with the owner app role, opens the app settings screen through the Settings
 * helpers, and tests two owner rows. The stats test adds a user created two days earlier and reads
 * the digit-only texts of the first day's tab. It then reads them again after the activity is
 * rebuilt from saved state. The mandatory group test switches the group on and confirms, waits for
 * the group holder and an active mandatory group, then reopens the screen and switches it off
 * until the stored channel is marked deleted.
 */
package im.grouvi.app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import standin.Json;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.ChannelItemsManager;
import im.grouvi.app.ui.activities.SettingsAppStatsActivity;
import im.grouvi.app.ui.extensions.SettingItemView;
import im.grouvi.app.ui.fragments.DailyAppStatsFragment;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app owner's rows of the app settings: daily statistics and the mandatory group. */
public class AppOwnerSettingsTest extends AppTest {

    /**
     * Creates the owner user, gives it the owner role, signs in as it and returns the screen
     * opened by tapping the app settings row.
     */
    private static Activity appSettings(StandInServer server) throws Exception {
        Map<String, Object> owner = Rows.user(server.store, "Ann", null, "996700111111", null);
        Rows.appRole(server.store, (Long) owner.get("id"), "owner");
        SignIn.as(server, owner);
        return Settings.tap(Settings.open(), R.id.setting_app_settings);
    }

    @Test
    public void dailyStatsShowOneTabADayWithTheDaysCounts() throws Exception {
        StandInServer server = StandInServer.start();
        // The created_at is 2 * 86400000 ms, two days, before now, and todaysCounts waits for
        // three day tabs.
        Rows.user(server.store, "Bob", null, "996700222222", null)
                .put("created_at", Json.date(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        Activity screen = Settings.tap(appSettings(server), R.id.setting_app_stats);
        assertTrue(screen instanceof SettingsAppStatsActivity);

        // Today, the first tab: Ann launched the app on her new Android phone; Bob came two days ago.
        // Launches, new users (total, iOS, Android, web), group actions (messages, likes, saves, spams), 10-day
        // active (total, iOS, Android, web).
        List<String> today = List.of("1", "0", "1", "0", "1", "0", "1", "0", "0", "0", "0", "0", "1", "0", "1", "0");
        // The 16 numbers follow the order given in the comment above; labels drop out because only
        // wholly numeric texts are kept.
        assertEquals(today, todaysCounts(screen));

        // The system rebuilds the screen from its saved state, as after turning the device: the same counts.
        Bundle state = new Bundle();
        // The instrumentation fills the Bundle as on a real save, and the same intent plus this
        // state are then given to a newly built activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        assertEquals(today, todaysCounts(Robolectric.buildActivity(SettingsAppStatsActivity.class, screen.getIntent()).setup(state).get()));
    }

    /** The counts on the first day's tab, once the three days are shown. */
    private static List<String> todaysCounts(Activity screen) {
        TabLayout days = screen.findViewById(R.id.activity_app_stats_days_tabs);
        // Waiting for three tabs makes sure the stats have loaded before the fragment's view is
        // read.
        Screens.await(() -> days.getTabCount() == 3);
        // The first DailyAppStatsFragment among the manager's fragments is taken as today's tab.
        View today = ((SettingsAppStatsActivity) screen).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DailyAppStatsFragment).findFirst().get().getView();
        View rows = today.findViewById(R.id.app_daily_stats_recycler);
        // The list is measured and laid out by hand, 1080 by 10000 px, so that all its rows become
        // children whose texts can be read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 10000);
        return Screens.texts(rows).stream().filter(t -> t.matches("\\d+")).collect(Collectors.toList());
    }

    @Test
    public void mandatoryGroupIsSwitchedOnThenOff() throws Exception {
        StandInServer server = StandInServer.start();
        Activity app = appSettings(server);
        Activity screen = Settings.tap(app, R.id.setting_mandatory_group_management);
        SettingItemView mandatory = screen.findViewById(R.id.mandatory_group_switch);
        // Clicking the switch raises a dialog, whose positive button Settings.answer presses.
        mandatory.itemSwitch.performClick();
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> screen.findViewById(R.id.group_holder).getVisibility() == View.VISIBLE);
        // It bears the app's name.
        assertEquals(screen.getString(R.string.app_name),
                ((TextView) screen.findViewById(R.id.group_holder).findViewById(R.id.title)).getText().toString());
        // The _mandatory channel map is taken once here, and the final await reads is_deleted from
        // that same map.
        Map<String, Object> group = server.store.first("channels", c -> "_mandatory".equals(c.get("privacy")));
        // toBlocking().single() waits for the observable's one value, and a nonempty value means
        // the app now has an active mandatory group.
        Screens.await(() -> !ChannelItemsManager.INSTANCE.getActiveMandatoryGroup().toBlocking().single().isEmpty());

        // A fresh management screen is opened from the same settings activity, and its switch must
        // load as checked.
        Activity again = Settings.tap(app, R.id.setting_mandatory_group_management);
        SettingItemView switchAgain = again.findViewById(R.id.mandatory_group_switch);
        Screens.await(() -> switchAgain.itemSwitch.isChecked());
        switchAgain.itemSwitch.performClick();
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> Boolean.TRUE.equals(group.get("is_deleted"))
                && again.findViewById(R.id.group_holder).getVisibility() == View.GONE);
    }
}
