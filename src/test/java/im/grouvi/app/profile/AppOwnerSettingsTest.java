package im.grouvi.app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.ChannelItemsManager;
import im.grouvi.app.ui.activities.SettingsAppStatsActivity;
import im.grouvi.app.ui.extensions.SettingItemView;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The app owner's rows of the app settings: daily statistics and the mandatory group. */
public class AppOwnerSettingsTest extends AppTest {

    private static Activity appSettings(StandInServer server) throws Exception {
        Map<String, Object> owner = Rows.user(server.store, "Ann", null, "996700111111", null);
        Rows.appRole(server.store, (Long) owner.get("id"), "owner");
        SignIn.as(server, owner);
        return Settings.tap(Settings.open(), R.id.setting_app_settings);
    }

    @Test
    public void dailyStatsShowOneTabADay() throws Exception {
        StandInServer server = StandInServer.start();
        Activity screen = Settings.tap(appSettings(server), R.id.setting_app_stats);
        assertTrue(screen instanceof SettingsAppStatsActivity);
        TabLayout days = screen.findViewById(R.id.activity_app_stats_days_tabs);
        Screens.await(() -> days.getTabCount() == 1
                && Screens.texts(screen.findViewById(R.id.activity_app_stats_pager)).contains(
                        screen.getString(R.string.settings_admin_stats_new_users_total)));
    }

    @Test
    public void mandatoryGroupIsSwitchedOnThenOff() throws Exception {
        StandInServer server = StandInServer.start();
        Activity app = appSettings(server);
        Activity screen = Settings.tap(app, R.id.setting_mandatory_group_management);
        SettingItemView mandatory = screen.findViewById(R.id.mandatory_group_switch);
        mandatory.itemSwitch.performClick();
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> screen.findViewById(R.id.group_holder).getVisibility() == View.VISIBLE);
        Map<String, Object> group = server.store.first("channels", c -> "_mandatory".equals(c.get("privacy")));
        Screens.await(() -> !ChannelItemsManager.INSTANCE.getActiveMandatoryGroup().toBlocking().single().isEmpty());

        Activity again = Settings.tap(app, R.id.setting_mandatory_group_management);
        SettingItemView switchAgain = again.findViewById(R.id.mandatory_group_switch);
        Screens.await(() -> switchAgain.itemSwitch.isChecked());
        switchAgain.itemSwitch.performClick();
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> Boolean.TRUE.equals(group.get("is_deleted"))
                && again.findViewById(R.id.group_holder).getVisibility() == View.GONE);
    }
}
