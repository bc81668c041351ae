/*
 * Exercises each settings screen of ActivitySetting end to end under Robolectric, starting every
 * test from a wiped data directory. Where a test needs it, the phone is faked: launcher apps, a
 * policy access settings screen, usage access mode, the notification policy grant or a running
 * service. Helpers open entries by preference key, press buttons on dialog fragments found by tag,
 * answer system screens opened for a result and go back through the toolbar. Each step idles the
 * main looper so that posted work lands. Results are checked through settings reloaded via
 * EarphoneAssistUtils, preference summaries and checked states, and started services, activities
 * and broadcasts.
 */
package com.lannodor.EarphoneAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import app.chooser.AppInfo;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;
import app.settings2.ExecQuitPreferencesFragment;
import app.settings2.VersionInfoFragment;

/** The settings screens' jobs, each driven from ActivitySetting as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Package of a fake launcher app; because addLauncherApp registers it, its stored activity
     * name reads back as this value plus .Main.
     */
    static final String APP = "com.example.music";
    Application app;
    ActivitySetting activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Deletes the stored settings before each test, so loadSettings starts from defaults.
        AppTestData.clearFiles(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start() {
        // Full lifecycle followed by one idle, so the first screen's posted work has run before a
        // test reads its preferences.
        activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        idle();
    }

    Fragment shown() {
        // The fragment currently in frame_content; it changes as entries are clicked and as back
        // is pressed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    <T extends Preference> T pref(String key) {
        // Casts the shown fragment, so a call made while a non-preference fragment is shown
        // throws; the generic return lets callers assign straight to a preference subtype.
        return ((PreferenceFragmentCompat) shown()).findPreference(key);
    }

    void click(String key) {
        pref(key).performClick();
        idle();
    }

    AlertDialog dialog(String tag) {
        // Looks up the dialog fragment by tag and fails with the tag in the message when it is
        // absent, then returns its dialog as a framework AlertDialog.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        return (AlertDialog) f.getDialog();
    }

    void press(String tag, int which) {
        dialog(tag).getButton(which).performClick();
        idle();
    }

    /** The system screen the app opened for a result: checks its action, then answers it. */
    void answer(String action) {
        // Takes the next activity started for a result and returns RESULT_OK with no data; callers
        // set system state, such as granted access, before calling this so the app sees it on
        // return.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        idle();
    }

    void back() {
        // Clicks every ImageButton child of the toolbar, which is where its navigation button
        // sits, to return to the previous screen.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    void saveApp1() {
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(app);
        // Changes only the name of the first stored app and saves the settings back; everything
        // else stays as loaded.
        settings.getAppList().get(0).setName("Music");
        EarphoneAssistUtils.saveSettings(app, settings);
    }

    void usageAccess(int mode) {
        // Sets the usage stats app op for this app's uid and package: MODE_IGNORED makes the
        // service and connect switches show UsageAccessDialog, and MODE_ALLOWED lets them turn on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** A phone with a policy access screen, where access is not (yet) granted. */
    void policyAccessScreen() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Policy";
        // Makes the policy access settings intent resolve, so the app can open that screen for a
        // result.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), ri);
        policyAccess(false);
    }

    void policyAccess(boolean granted) {
        // Setting this to true before answer() is what the app sees as access granted when it
        // returns.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(granted);
    }

    void addLauncherApp(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        // The activity name pkg.Main and the label are what the chooser lists, stores and shows as
        // app_name.
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** Opens the startup app chooser for app n and picks the item labelled label. */
    void pickApp(int n, String label) throws InterruptedException {
        click("StartupApp" + n);
        // The chooser dialog appears only after background work, so this polls up to 200 rounds of
        // 10 ms before dialog() is allowed to fail.
        for (int i = 0; i < 200 && activity.getSupportFragmentManager().findFragmentByTag("AppSelectDialog") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        ListView list = dialog("AppSelectDialog").findViewById(R.id.app_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter to read its app_name label, instead of relying on
            // rows the list has laid out.
            View item = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) item.findViewById(R.id.app_name)).getText().toString())) {
                // Clicks the first row whose label matches; after that no WaitProgress dialog may
                // remain.
                list.performItemClick(item, i, i);
                idle();
                assertNull(activity.getSupportFragmentManager().findFragmentByTag("WaitProgress"));
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    @Test
    public void serviceSwitchStartsTheServiceInSettingMode() {
        start();
        assertEquals(app.getString(R.string.service_stopped), pref("SwitchService").getSummary());
        click("SwitchService");
        // The click starts ServiceEarphoneAssistant with Event set to Setting, and the summary
        // flips from stopped to running.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceEarphoneAssistant.class.getName(), service.getComponent().getClassName());
        assertEquals("Setting", service.getStringExtra("Event"));
        assertEquals(app.getString(R.string.service_running), pref("SwitchService").getSummary());
    }

    @Test
    public void startupAppsAreStoredAndShown() throws Exception {
        addLauncherApp(APP, "Music");
        addLauncherApp("com.example.video", "Video");
        start();
        click("AppSettings");
        pickApp(1, "Music");
        pickApp(2, "Video");
        // With two apps chosen, slot 3 is enabled; clearing slot 2 with the not-selected item
        // stores an empty package and disables slot 3.
        assertEquals("Music", pref("StartupApp1").getSummary());
        assertEquals("Video", pref("StartupApp2").getSummary());
        assertTrue(pref("StartupApp3").isEnabled());
        AppInfo stored = EarphoneAssistUtils.loadSettings(app).getAppList().get(0);
        assertEquals(APP, stored.getPackageName());
        assertEquals(APP + ".Main", stored.getActivityName());
        assertEquals("Video", EarphoneAssistUtils.loadSettings(app).getAppList().get(1).getName());

        pickApp(2, app.getString(R.string.not_selected));
        assertEquals("", EarphoneAssistUtils.loadSettings(app).getAppList().get(1).getPackageName());
        assertFalse(pref("StartupApp3").isEnabled());
    }

    @Test
    public void notificationAreaSwitchAsksForPermissionAndStoresTheFlag() {
        saveApp1();
        start();
        click("AppSwitchSettings");
        click("AppSwitchNotifyArea");
        // The switch requests POST_NOTIFICATIONS; the test grants it and then delivers the result
        // by calling onRequestPermissionsResult directly.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(EarphoneAssistUtils.loadSettings(app).isNotifyAreaEnabled());
    }

    @Test
    public void volumeSwitchAsksForPolicyAccessAndTheVolumeDialogStoresLevels() {
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(app);
        // Volume changing starts off, so the click turns it on and triggers the policy access
        // request.
        settings.setChangeVolumeEnabled(false);
        EarphoneAssistUtils.saveSettings(app, settings);
        policyAccessScreen();
        start();
        click("VolumeSettings");
        click("ChangeVolume");
        press("NotifyPolicyAccessDialog", AlertDialog.BUTTON_POSITIVE);
        policyAccess(true);
        answer(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        assertTrue(EarphoneAssistUtils.loadSettings(app).isChangeVolumeEnabled());

        click("VolumeSet");
        AlertDialog volume = dialog("VolumeSettingDialog");
        ((SeekBar) volume.findViewById(R.id.seek_music)).setProgress(3);
        ((SeekBar) volume.findViewById(R.id.seek_alarm)).setProgress(4);
        // OK stores music as the width and alarm as the top padding of the stored layout, so
        // progress values 3 and 4 read back as width 3 and top padding 4.
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, EarphoneAssistUtils.loadSettings(app).getStreamVolume().getWidth());
        assertEquals(4, EarphoneAssistUtils.loadSettings(app).getStreamVolume().getPaddingTop());
    }

    @Test
    public void dialogSwitchesStoreTheHiddenFlagsAndShowThemOnReturn() {
        start();
        click("DialogSettings");
        click("ShowExecDialog");
        // Switching ShowExecDialog off stores exec as hidden while quit stays shown; on return
        // each switch shows the inverse of its stored hidden flag.
        assertTrue(EarphoneAssistUtils.loadExecDialogHidden(app));
        assertFalse(EarphoneAssistUtils.loadQuitDialogHidden(app));
        back();
        click("DialogSettings");
        assertTrue(shown() instanceof ExecQuitPreferencesFragment);
        assertFalse(((SwitchPreferenceCompat) pref("ShowExecDialog")).isChecked());
        assertTrue(((SwitchPreferenceCompat) pref("ShowQuitDialog")).isChecked());
    }

    @Test
    public void versionInfoShowsTheVersionAndOpensTheCopyrightUrl() {
        start();
        click("VersionInfo");
        assertTrue(shown() instanceof VersionInfoFragment);
        assertEquals("1.0", pref("VersionInfoNumber").getSummary());
        click("VersionInfoCopyright");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.url_copyright), view.getDataString());
    }

    // ---- the rules and branches the screens rest on ----

    void serviceRuns() {
        // Makes ActivityManager report the service as running; the screen reads this at start and
        // checks the switch.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ServiceEarphoneAssistant.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    boolean checked(String key) {
        return ((SwitchPreferenceCompat) pref(key)).isChecked();
    }

    @Test
    public void runningServiceShowsRunningAndTheSwitchStopsIt() {
        serviceRuns();
        start();
        assertTrue(checked("SwitchService"));
        assertEquals(app.getString(R.string.service_running), pref("SwitchService").getSummary());
        // Opening settings while the service already runs still starts it, with Event set to
        // Setting.
        assertEquals("Setting", shadowOf(app).getNextStartedService().getStringExtra("Event"));
        click("SwitchService");
        assertEquals(app.getString(R.string.service_stopped), pref("SwitchService").getSummary());
        // Turning the switch off sends SERVICE_STATUS_DESTROY and disables the switch until a
        // SERVICE_STOP broadcast arrives; after that it is enabled again and unchecked.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY".equals(i.getAction())));
        assertFalse(pref("SwitchService").isEnabled());
        app.sendBroadcast(new Intent("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP"));
        idle();
        assertTrue(pref("SwitchService").isEnabled());
        assertFalse(checked("SwitchService"));
    }

    @Test
    public void settingsScreenClosesWhileUsbDebuggingIsOn() {
        // With ADB_ENABLED set to 1, the settings screen finishes during setup.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceSwitchAsksForUsageAccessFirst() {
        // Notifications are granted and start-on-connect is stored, so usage access is the only
        // thing the switch still has to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(app);
        settings.setStartAppOnConnect(true);
        EarphoneAssistUtils.saveSettings(app, settings);
        usageAccess(AppOpsManager.MODE_IGNORED);
        start();
        click("SwitchService");
        // Refusing the usage dialog leaves the switch off and starts no service.
        press("UsageAccessDialog", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked("SwitchService"));
        assertNull(shadowOf(app).getNextStartedService());

        click("SwitchService");
        press("UsageAccessDialog", AlertDialog.BUTTON_POSITIVE);
        // Access is granted before the settings screen returns, so the switch turns on and the
        // service starts in Setting mode.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        answer(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertEquals("Setting", shadowOf(app).getNextStartedService().getStringExtra("Event"));
    }

    @Test
    public void serviceSwitchAsksForPolicyAccessAndTurnsOffWhenRefused() {
        policyAccessScreen();
        start();
        click("SwitchService");
        press("NotifyPolicyAccessDialog", AlertDialog.BUTTON_POSITIVE);
        answer(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // Returning without access brings up the failure dialog; confirming it leaves the switch
        // off and starts no service.
        press("NotifyPolicyDailedDialog", AlertDialog.BUTTON_POSITIVE);
        assertFalse(checked("SwitchService"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mainListEntriesOpenTheirScreens() {
        start();
        click("battery_optimizations");
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The battery entry opens the system request screen for a result, with this package as
        // package: data.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        click("PrivacyPolicy");
        assertEquals(app.getString(R.string.url_privacy_policy), shadowOf(activity).getNextStartedActivity().getDataString());
        // Pairs of an entry key and the simple class name of the fragment it opens; after each
        // one, back must restore EarphoneSettingsFragment with the app_name title.
        String[][] entries = {{"AppSettings", "StartupFragment"}, {"AppSwitchSettings", "PermissionSettingsFragment"},
                {"VolumeSettings", "VolumeSettingsFragment"}, {"DialogSettings", "ExecQuitPreferencesFragment"},
                {"VersionInfo", "VersionInfoFragment"}};
        for (String[] entry : entries) {
            click(entry[0]);
            assertEquals(entry[1], shown().getClass().getSimpleName());
            back();
            assertEquals("EarphoneSettingsFragment", shown().getClass().getSimpleName());
            assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        }
        // After five round trips exactly one receiver for SERVICE_STOP is registered, so returning
        // to the main list does not register another.
        long stopReceivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP")).count();
        assertEquals(1, stopReceivers);
    }

    @Test
    public void connectSwitchAsksForNotificationsThenUsageAccess() {
        saveApp1();
        usageAccess(AppOpsManager.MODE_IGNORED);
        start();
        click("AppSettings");
        click("ConnectStartApp");
        // The connect switch asks for notifications first; with usage access ignored it then shows
        // the usage dialog, and the stored flag is true once both are granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        press("UsageAccessDialog", AlertDialog.BUTTON_POSITIVE);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        answer(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertTrue(EarphoneAssistUtils.loadSettings(app).isStartAppOnConnect());
    }

    /** Denied once (rationale offered) and always denied, on the startup and app switching screens. */
    @Test
    public void refusedNotificationPermissionShowsItsDialogs() {
        saveApp1();
        start();
        // Pairs of a screen entry key and the switch on that screen that needs the notification
        // permission.
        String[][] screens = {{"AppSettings", "ConnectStartApp"}, {"AppSwitchSettings", "AppSwitchNotifyArea"}};
        for (String[] screen : screens) {
            click(screen[0]);
            for (boolean rationale : new boolean[]{true, false}) {
                // A rationale of true leads to PostNotificationsDeniedDialog; false counts as
                // always denied and leads to a dialog whose positive button opens the app details
                // settings.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, rationale);
                click(screen[1]);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_DENIED});
                idle();
                if (rationale) {
                    press("PostNotificationsDeniedDialog", AlertDialog.BUTTON_NEGATIVE);
                } else {
                    press("PostNotificationsAlwaysDeniedDialog", AlertDialog.BUTTON_POSITIVE);
                    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
                }
                // The switch stays off on both paths; the assert message names the key.
                assertFalse(screen[1], checked(screen[1]));
            }
            // Returns to the main list before opening the next screen.
            back();
        }
        assertFalse(EarphoneAssistUtils.loadSettings(app).isNotifyAreaEnabled());
        assertFalse(EarphoneAssistUtils.loadSettings(app).isStartAppOnConnect());
    }

    @Test
    public void musicToZeroSwitchTurnsOffWhenPolicyAccessIsRefused() {
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(app);
        // Music muting starts off, so the click turns it on and asks for policy access.
        settings.setMusicVolumeZero(false);
        EarphoneAssistUtils.saveSettings(app, settings);
        policyAccessScreen();
        start();
        click("VolumeSettings");
        click("MusicVolumeZero");
        press("NotifyPolicyAccessDialog", AlertDialog.BUTTON_POSITIVE);
        answer(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        press("NotifyPolicyDailedDialog", AlertDialog.BUTTON_POSITIVE);
        assertFalse(checked("MusicVolumeZero"));
        // The refusal turns off only the mute switch: ChangeVolume stays checked and the stored
        // mute flag stays false.
        assertTrue(checked("ChangeVolume"));
        assertFalse(EarphoneAssistUtils.loadSettings(app).isMusicVolumeZero());
    }

    /** The preview plays at the chosen level; OK puts back the volumes the phone had. */
    @Test
    public void volumeDialogPutsBackThePhonesVolumesAfterThePreview() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The phone's music volume is 5 before the dialog opens.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start();
        click("VolumeSettings");
        click("VolumeSet");
        AlertDialog volume = dialog("VolumeSettingDialog");
        ((CheckBox) volume.findViewById(R.id.check_preview)).setChecked(true);
        ((SeekBar) volume.findViewById(R.id.seek_music)).setProgress(9);
        // With preview checked, moving the music bar to 9 sets the real stream to 9 at once.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The volume is put back after a delay, so this polls up to 250 times with 20 ms sleeps,
        // about 5 s, until music is back at 5.
        for (int i = 0; i < 250 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 5; i++) Thread.sleep(20);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
