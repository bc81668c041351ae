/*
 * Checks EarphoneAssistUtils against Robolectric's application. The tests cover the defaults
 * loaded when no file exists, the round trip of the app list, the stream volumes and each flag on
 * its own, and the usage-stats, notification and notification-policy checks that follow the
 * shadowed system state. setUp clears the stored files first, so each test starts without a
 * settings file.
 */
package app.earphone.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.chooser.AppInfo;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;

import com.lannodor.EarphoneAssistant.AppTestData;

/** The stored settings file and the access checks the settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppTestData.clearFiles(app);
    }

    @Test
    public void noSettingsFileGivesTheDefaults() {
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(app);
        // With no file the count is 0, yet the list still holds an entry at index 0 whose package
        // name is empty.
        assertEquals(0, settings.getAppCount());
        assertEquals("", settings.getAppList().get(0).getPackageName());
        // By default, volume changing and music muting are on and the four other flags are off.
        assertTrue(settings.isChangeVolumeEnabled());
        assertTrue(settings.isMusicVolumeZero());
        assertFalse(settings.isStartAppOnConnect() || settings.isNotifyAreaEnabled() || settings.isShowFooter() || settings.isVolumeButtonEnabled());
    }

    @Test
    public void settingsFileKeepsTheAppsAndVolumes() {
        ChooserSettings settings = new ChooserSettings();
        // Six distinct values make any swapped field show up when the settings are loaded back.
        settings.setStreamVolume(new ChooserItemLayout(1, 2, 3, 4, 5, 6));
        // An empty AppInfo sits between two full ones to check that a blank entry survives the
        // file.
        settings.setAppList(Arrays.asList(new AppInfo("A", "a.pkg", "a.Main"), new AppInfo(),
                new AppInfo("C", "c.pkg", "c.Main")));
        assertTrue(EarphoneAssistUtils.saveSettings(app, settings));
        ChooserSettings loaded = EarphoneAssistUtils.loadSettings(app);
        ChooserItemLayout l = loaded.getStreamVolume();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), Arrays.asList(l.getWidth(), l.getHeight(),
                l.getPaddingLeft(), l.getPaddingTop(), l.getPaddingRight(), l.getPaddingBottom()));
        List<AppInfo> apps = loaded.getAppList();
        // The blank entry comes back with an empty name rather than null.
        assertEquals(Arrays.asList("A", "a.pkg", "a.Main", "", "C", "c.pkg", "c.Main"), Arrays.asList(apps.get(0).getName(),
                apps.get(0).getPackageName(), apps.get(0).getActivityName(), apps.get(1).getName(),
                apps.get(2).getName(), apps.get(2).getPackageName(), apps.get(2).getActivityName()));
        // Three entries are stored but the count is 2, so the blank one is not counted.
        assertEquals(2, loaded.getAppCount());
    }

    /** Each stored flag alone comes back alone; volume-button switching is off from Android 10 on. */
    @Test
    public void settingsFileKeepsEachFlagApart() {
        // Each pass turns exactly one of the six flags on and the rest off.
        for (int flag = 0; flag < 6; flag++) {
            ChooserSettings settings = new ChooserSettings();
            settings.setShowFooter(flag == 0);
            settings.setVolumeButtonEnabled(flag == 1);
            settings.setNotifyAreaEnabled(flag == 2);
            settings.setChangeVolumeEnabled(flag == 3);
            settings.setMusicVolumeZero(flag == 4);
            settings.setStartAppOnConnect(flag == 5);
            EarphoneAssistUtils.saveSettings(app, settings);
            ChooserSettings l = EarphoneAssistUtils.loadSettings(app);
            // The second expected value is false on every pass, including pass 1, where the
            // volume-button flag was saved as true.
            assertEquals("flag " + flag, Arrays.asList(flag == 0, false, flag == 2, flag == 3, flag == 4, flag == 5),
                    Arrays.asList(l.isShowFooter(), l.isVolumeButtonEnabled(), l.isNotifyAreaEnabled(), l.isChangeVolumeEnabled(), l.isMusicVolumeZero(), l.isStartAppOnConnect()));
        }
    }

    @Test
    public void accessChecks() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The usage-stats check follows the app-op mode: MODE_IGNORED reads false and MODE_ALLOWED
        // reads true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(EarphoneAssistUtils.hasUsageStatsPermission(app));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(EarphoneAssistUtils.hasUsageStatsPermission(app));

        // The notification check follows whether the runtime permission is granted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(EarphoneAssistUtils.hasNotificationPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(EarphoneAssistUtils.hasNotificationPermission(app));

        // No policy access screen on the phone: nothing to ask, and the ringer is not driven through the policy.
        assertTrue(EarphoneAssistUtils.requestNotificationPolicy(app));
        assertFalse(EarphoneAssistUtils.loadNotificationPolicyFlag(app));
        // Registering an activity for the policy-access settings intent makes that screen exist
        // for the checks below.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Policy";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), ri);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        // With the screen present and access refused, the request returns false, and the stored
        // policy flag then loads true.
        assertFalse(EarphoneAssistUtils.requestNotificationPolicy(app));
        assertTrue(EarphoneAssistUtils.loadNotificationPolicyFlag(app));
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(EarphoneAssistUtils.requestNotificationPolicy(app));
    }
}
