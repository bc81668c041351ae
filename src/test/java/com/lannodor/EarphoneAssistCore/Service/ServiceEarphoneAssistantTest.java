/*
 * Runs ServiceEarphoneAssistant under Robolectric and checks what it does on each event. The tests
 * cover the notification it posts, the volumes it applies when a headset is plugged in or pulled
 * out, app switching by volume keys, and its stop. start builds the service with an Event extra,
 * keeps the controller for later commands and idles the main looper. Volume work runs on timers,
 * so tests wait with idleUntil on the stored flags and isVolumeAdjusting, and the @After hook
 * waits for any timer left running. Stream levels are compared as one string in the order music,
 * ring, notification, alarm, system, voice call, and volume-key tests run inside belowQ.
 */
package com.lannodor.EarphoneAssistCore.Service;

import static com.lannodor.EarphoneAssistant.AppTestData.idleUntil;
import static com.lannodor.EarphoneAssistant.AppTestData.saveSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;

import com.lannodor.EarphoneAssistCore.Activity.ActivityAppExec2;
import com.lannodor.EarphoneAssistCore.Activity.ActivityVolumeChange;
import com.lannodor.EarphoneAssistant.ActivityConfirm;
import com.lannodor.EarphoneAssistant.ActivitySetting;
import com.lannodor.EarphoneAssistant.AppTestData;
import com.lannodor.EarphoneAssistant.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceEarphoneAssistantTest {
    private static final String ACTION = "com.lannodor.EarphoneAssistCore.action.";
    // Configured levels, in the order music, ring, notification, alarm, system, voice call.
    private static final ChooserItemLayout CONFIGURED = new ChooserItemLayout(9, 5, 4, 3, 6, 2, 1);
    /**
     * No-headset profile: music 3, ring 4, notification 5, alarm 6, system 1, voice call 1, ringer
     * normal.
     */
    private static final ChooserItemLayout NO_HEADSET = new ChooserItemLayout(3, 4, 5, 6, 1, 1, AudioManager.RINGER_MODE_NORMAL);
    private Application app;
    private AudioManager audio;
    /**
     * Kept by start so a test can send further commands to the same service or destroy it.
     */
    private ServiceController<ServiceEarphoneAssistant> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        AppTestData.clearFiles(app);
    }

    @After
    public void waitForVolumeTimers() throws InterruptedException {
        // Waiting here keeps a timer that is still adjusting volumes from changing levels in the
        // next test.
        idleUntil(() -> !EarphoneAssistUtils.isVolumeAdjusting());
    }

    private ServiceEarphoneAssistant start(String event) {
        Intent intent = new Intent(app, ServiceEarphoneAssistant.class);
        // With a null event, the intent has no Event extra at all.
        if (event != null) intent.putExtra("Event", event);
        controller = Robolectric.buildService(ServiceEarphoneAssistant.class, intent).create().startCommand(0, 1);
        // Idling lets the service's posted work, such as its foreground notification, run before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String streams() {
        int[] order = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
        StringBuilder levels = new StringBuilder();
        // Each level is followed by a space and the trailing space is trimmed, so six levels give
        // a string like "9 5 4 3 1 2".
        for (int stream : order) levels.append(audio.getStreamVolume(stream)).append(' ');
        return levels.toString().trim();
    }

    private void setStreams(int level) {
        // Stream types 0 to 5 are voice call, system, ring, music, alarm and notification, the
        // same six streams that streams() reads.
        for (int stream = 0; stream <= 5; stream++) audio.setStreamVolume(stream, level, 0);
    }

    private String clicked(Notification notification, int viewId) {
        // Inflates the expanded view from the notification's RemoteViews, clicks one button and
        // returns the class of the activity that its PendingIntent started.
        notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void sendPlug(int state) {
        // The AudioManager's wired state is set before the broadcast, so the service sees both
        // agree.
        audio.setWiredHeadsetOn(state == 1);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void sendVolumeChange(int stream, int previous, int value) {
        // Carries the stream type and the previous and new levels; the tests show 4 to 5 counting
        // as up, 4 to 3 as down, and 7 to 7 as no step.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value));
    }

    private void setVolumeSetting(boolean dialogOpen) {
        // true means the volume dialog is open, which stops volume-key switching; false resumes
        // it.
        app.sendBroadcast(new Intent(ACTION + "SERVICE_STATUS_VOLUME_SETTING").putExtra("VolumeSetting", dialogOpen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void foreground(String packageName) {
        // An ACTIVITY_RESUMED event stamped now makes the package the one in front for the
        // service's usage query.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private String nextStarted() throws InterruptedException {
        // Waits until a started activity shows up, since the launch can come only after several
        // idles.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private interface Body {
        void run() throws Exception;
    }

    /** Volume-key switching runs below Android 10 only: the app's own version checks see Android 9. */
    private void belowQ(Body body) throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // P is Android 9, and the finally block restores the real SDK even when the body fails, so
        // later tests keep it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            body.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // "New" posts the waiting notification; its buttons open what they were written to open.
    @Test
    public void newEventPostsWaitNotificationWithAppButtons() {
        saveSettings(app, true, false, null);
        Notification notification = shadowOf(start("New")).getLastForegroundNotification();

        assertEquals("NotificationChannel_wait", notification.getChannelId());
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.wait_title), ((TextView) expanded.findViewById(R.id.text_title)).getText().toString());
        assertEquals(ActivityAppExec2.class.getName(), clicked(notification, R.id.app_button2));
        assertEquals(ActivityVolumeChange.class.getName(), clicked(notification, R.id.button_volume));
        assertEquals(ActivityConfirm.class.getName(), clicked(notification, R.id.button_primary_app));
        assertEquals(ActivitySetting.class.getName(), clicked(notification, R.id.button_secondary_app));
        // Tapping the notification body sends the service a NotifyUpdate event rather than opening
        // an activity.
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertEquals("NotifyUpdate", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Event"));
    }

    // The look follows event and flags: setting mode, connected, waiting without app buttons.
    @Test
    public void notificationLookFollowsEventAndFlags() {
        saveSettings(app, true, false, null);
        Notification setting = shadowOf(start("Setting")).getLastForegroundNotification();
        // In setting mode the notification uses the full-screen layout with no expanded view and
        // opens ActivitySetting.
        assertEquals(R.layout.notification_full_screen, setting.contentView.getLayoutId());
        assertNull(setting.bigContentView);
        assertEquals(ActivitySetting.class.getName(),
                shadowOf(setting.contentIntent).getSavedIntent().getComponent().getClassName());

        EarphoneAssistUtils.saveHeadsetConnected(app, true);
        // With the connected flag set, a NotifyUpdate start switches to the connect channel and
        // the normal layout.
        Notification connected = shadowOf(start("NotifyUpdate")).getLastForegroundNotification();
        assertEquals("NotificationChannel_connect", connected.getChannelId());
        assertEquals(R.layout.notification_normal, connected.contentView.getLayoutId());

        EarphoneAssistUtils.saveHeadsetConnected(app, false);
        // With false as the first argument, the waiting notification has no expanded view and
        // hides its app-buttons row, unlike in the first test.
        saveSettings(app, false, false, null);
        Notification waiting = shadowOf(start(null)).getLastForegroundNotification();
        assertEquals("NotificationChannel_wait", waiting.getChannelId());
        assertNull(waiting.bigContentView);
        View collapsed = waiting.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, collapsed.findViewById(R.id.app_buttons).getVisibility());
    }

    // A headset plugged in gets the configured volumes and, on Q+, the start-app notification
    // for the stored app.
    @Test
    public void headsetConnectedAppliesVolumesAndOffersChosenApp() throws InterruptedException {
        saveSettings(app, false, true, CONFIGURED);
        // Stored index 1 is the second app, so the offer reads "Start B?" and carries application
        // id 1.
        EarphoneAssistUtils.saveAppIndex(app, 1);
        // All streams start at 1, so any stream left untouched still reads 1 afterwards.
        setStreams(1);
        start("New");

        sendPlug(1);
        // Applying the profile runs on a timer, so the test waits for both the applied flag and
        // the end of the adjustment.
        idleUntil(() -> EarphoneAssistUtils.loadHeadsetVolumesApplied(app) && !EarphoneAssistUtils.isVolumeAdjusting());

        assertTrue(EarphoneAssistUtils.loadHeadsetVolumesApplied(app));
        assertEquals("9 5 4 3 1 2", streams()); // system is not among the restored streams
        Notification offer = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2000);
        assertEquals("Start B?", offer.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(offer.fullScreenIntent).getSavedIntent().getIntExtra("extra.APPLICATION_ID", -1));
    }

    // A headset pulled out puts back the volumes and ringer mode kept for no headset.
    @Test
    public void headsetRemovedRestoresNoHeadsetProfile() throws InterruptedException {
        saveSettings(app, false, false, null);
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        // true stores this as the no-headset profile, the one the unplug restores.
        EarphoneAssistUtils.saveVolumeProfile(app, NO_HEADSET, true);
        setStreams(2);
        // A silent ringer and level 2 on every stream make the restore visible in both.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start("New");

        sendPlug(0);
        idleUntil(() -> !EarphoneAssistUtils.loadHeadsetVolumesApplied(app) && !EarphoneAssistUtils.isVolumeAdjusting());

        assertFalse(EarphoneAssistUtils.loadHeadsetVolumesApplied(app));
        // Profile values come back for every stream but system, which keeps its 2.
        assertEquals("3 4 5 6 2 1", streams());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    // The wait for the headset to show as pulled out runs off the main thread, which stays free.
    @Test
    public void headsetWaitLeavesTheMainThreadFree() throws InterruptedException {
        saveSettings(app, false, false, null);
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        EarphoneAssistUtils.saveVolumeProfile(app, NO_HEADSET, true);
        setStreams(2);
        // The headset still reads as plugged in when the unplug broadcast arrives, so the service
        // has to wait for it to read as out.
        audio.setWiredHeadsetOn(true);
        start("New");

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        long started = System.currentTimeMillis();
        // Ten idles with 100 ms sleeps must end within 3000 ms, which holds only if that wait does
        // not block the main looper.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(System.currentTimeMillis() - started < 3000);
        // Only now does the headset read as out, so the restore can finish.
        audio.setWiredHeadsetOn(false);
        idleUntil(() -> !EarphoneAssistUtils.loadHeadsetVolumesApplied(app) && !EarphoneAssistUtils.isVolumeAdjusting());

        assertEquals("3 4 5 6 2 1", streams());
    }

    // A volume restore started while another runs replaces it: its levels and ringer mode stay and its
    // callback comes.
    @Test
    public void laterVolumeRestoreReplacesTheRunningOne() throws InterruptedException {
        ServiceEarphoneAssistant service = start("Setting");
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        setStreams(1);

        // CONFIGURED is started first and NO_HEADSET second, and the result must match the second.
        EarphoneAssistUtils.startVolumeTimer(service, CONFIGURED, true, -1);
        EarphoneAssistUtils.startVolumeTimer(service, NO_HEADSET, true, 2); // the service's volume check
        idleUntil(() -> !EarphoneAssistUtils.loadHeadsetVolumesApplied(app) && !EarphoneAssistUtils.isVolumeAdjusting());
        // The extra pause gives any leftover work of the first timer time to change the levels
        // before they are checked.
        Thread.sleep(300);

        assertFalse(EarphoneAssistUtils.loadHeadsetVolumesApplied(app));
        // These are the NO_HEADSET values, with system still at the 1 set by setStreams.
        assertEquals("3 4 5 6 1 1", streams());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    // Audio becoming noisy counts as an unplug; with muting on, music goes to 0, and without
    // telephony the ring and call levels are left alone.
    @Test
    public void noisyAudioMutesMusicAndRestoresOtherStreams() throws InterruptedException {
        // PHONE_TYPE_NONE makes the device look as if it has no telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ChooserSettings settings = saveSettings(app, false, false, null);
        // Music muting is turned on in the saved settings before the service starts.
        settings.setMusicVolumeZero(true);
        EarphoneAssistUtils.saveSettings(app, settings);
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        EarphoneAssistUtils.saveVolumeProfile(app, NO_HEADSET, true);
        setStreams(2);
        start("New");

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleUntil(() -> !EarphoneAssistUtils.loadHeadsetVolumesApplied(app) && !EarphoneAssistUtils.isVolumeAdjusting());

        // Music is 0; ring stays at 2; notification 5 and alarm 6 come from the profile; system
        // stays at 2; voice call stays at 2.
        assertEquals("0 2 5 6 2 2", streams());
    }

    // Once connected, with start-on-connect the chosen app is started (below Q); a volume key
    // then puts the stream back to its configured level and moves to the next chosen app.
    @Test
    public void volumeKeyWhileConnectedSwitchesToNextAppBelowQ() throws Exception {
        belowQ(() -> {
            saveSettings(app, false, true, CONFIGURED);
            ServiceEarphoneAssistant service = start("New");
            sendPlug(1);
            // Waits until switching is active and no volume timer runs; by then com.a, the first
            // chosen app, must have been started.
            idleUntil(() -> service.appSwitchActive && !EarphoneAssistUtils.isVolumeAdjusting());
            assertEquals("com.a.Main", nextStarted());
            // Marks com.a as the app in front, the one the key press moves on from.
            foreground("com.a");

            // Ring is pressed from 6 to 7, and the service must put it back to CONFIGURED's 5,
            // start com.b and store index 1.
            audio.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
            sendVolumeChange(AudioManager.STREAM_RING, 6, 7);

            assertEquals("com.b.Main", nextStarted());
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
            assertEquals(1, EarphoneAssistUtils.loadAppIndex(app));
        });
    }

    // Up moves to the next chosen app and down to the previous one, wrapping at both ends; with no
    // chosen app in front, the stored one is started again.
    @Test
    public void volumeKeysStepThroughChosenAppsBelowQ() throws Exception {
        belowQ(() -> {
            saveSettings(app, false, false, null);
            // Starting from stored index 1 with no chosen app in front, the first key press starts
            // com.b again.
            EarphoneAssistUtils.saveAppIndex(app, 1);
            ServiceEarphoneAssistant service = start("New");
            setVolumeSetting(false);
            // Three presses up, then one down: com.b (started again), com.c, a wrap to com.a, then
            // a wrap back down to com.c, which leaves index 2.
            String[] expected = {"com.b", "com.c", "com.a", "com.c"};
            for (int i = 0; i < expected.length; i++) {
                // From 4, a move to 5 is up and a move to 3 is down.
                sendVolumeChange(AudioManager.STREAM_MUSIC, 4, i < 3 ? 5 : 3);
                assertEquals(expected[i] + ".Main", nextStarted());
                foreground(expected[i]);
                idleUntil(() -> service.appSwitchActive);
            }
            assertEquals(2, EarphoneAssistUtils.loadAppIndex(app));
        });
    }

    // A settings visit (Setting, then New) leaves the volume receiver registered once: one key
    // press launches one app.
    @Test
    public void volumeKeyAfterSettingsVisitLaunchesOneAppBelowQ() throws Exception {
        belowQ(() -> {
            saveSettings(app, false, false, null);
            ServiceEarphoneAssistant service = start("New");
            for (String event : new String[] {"Setting", "New"}) {
                // Sends Setting and then New to the same running service before any key press.
                controller.withIntent(new Intent(app, ServiceEarphoneAssistant.class).putExtra("Event", event))
                        .startCommand(0, 2);
            }
            setVolumeSetting(false);
            sendVolumeChange(AudioManager.STREAM_MUSIC, 4, 5);
            assertEquals("com.a.Main", nextStarted());
            foreground("com.a");
            idleUntil(() -> service.appSwitchActive);
            // A second wait gives any second receiver time to launch another app; none may be
            // started.
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertNull(shadowOf(app).getNextStartedActivity());
        });
    }

    // Each stream is put back from its own field; an unchanged level switches nothing.
    @Test
    public void volumeKeyRestoresEachStreamFromItsOwnFieldBelowQ() throws Exception {
        belowQ(() -> {
            saveSettings(app, false, false, CONFIGURED);
            start("New");
            setVolumeSetting(false);
            setStreams(7);
            // Each stream reports an unchanged 7, which must switch no app yet still restore the
            // stream's level.
            for (int stream = 0; stream <= 5; stream++) sendVolumeChange(stream, 7, 7);
            // Alarm reaching CONFIGURED's 3 marks the restore as done.
            idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 3);

            // Here system is restored too, to 6, unlike on headset connect.
            assertEquals("9 5 4 3 6 2", streams());
            assertNull(shadowOf(app).getNextStartedActivity());
        });
    }

    // The stop request clears the notifications, releases the receivers, puts back the
    // no-headset volumes and stops the service for good.
    @Test
    public void stopRequestRestoresVolumesAndStopsWithoutRestart() throws InterruptedException {
        saveSettings(app, false, false, null);
        ServiceEarphoneAssistant service = start("New");
        // The flags are stored after the start, so the stop finds a connected state and a profile
        // to restore.
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        EarphoneAssistUtils.saveHeadsetConnected(app, true);
        EarphoneAssistUtils.saveVolumeProfile(app, NO_HEADSET, true);

        app.sendBroadcast(new Intent(ACTION + "SERVICE_STATUS_DESTROY"));
        // The stop can take several idles, so the test waits until the service has stopped itself.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ACTION + "SERVICE_STATUS_DESTROY")));
        // Every stream but system matches NO_HEADSET.
        assertEquals("3 4 5 6 0 1", streams());
        // Destroying after the stop request schedules no restart alarm and leaves the restart flag
        // false, unlike a destroy without that request.
        controller.destroy();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertFalse(EarphoneAssistUtils.loadRestartPending(app));
    }

    // The volume dialog pauses volume-key switching while open and resumes it when closed.
    @Test
    public void volumeSettingRequestSetsSwitchingState() {
        ServiceEarphoneAssistant service = start("New");
        // false (dialog closed) turns switching on, and true turns it off.
        setVolumeSetting(false);
        assertTrue(service.appSwitchActive);
        setVolumeSetting(true);
        assertFalse(service.appSwitchActive);
    }

    // Volume changes without a headset are kept as the no-headset profile (each stream in its
    // own field), with a headset they are not; shutdown clears the headset-connected flag.
    @Test
    public void osStatusKeepsNoHeadsetProfileAndClearsConnectedFlagAtShutdown() {
        start("New");
        EarphoneAssistUtils.saveHeadsetConnected(app, true);
        // Stream s is set to s+1, so the kept profile reads 4 3 6 5 2 1 in the order music, ring,
        // notification, alarm, system, voice call.
        for (int stream = 0; stream <= 5; stream++) audio.setStreamVolume(stream, stream + 1, 0);

        // A volume broadcast with no headset stores the current levels as the no-headset profile.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        String kept = streams();
        // With a headset on, music moves to 9, but the profile must not take that level.
        audio.setWiredHeadsetOn(true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // Shutdown must clear the headset-connected flag set above.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        ChooserItemLayout profile = EarphoneAssistUtils.loadVolumeProfile(app, true);
        // The getters are read in stream order, so the profile string must equal kept.
        assertEquals(kept, profile.getWidth() + " " + profile.getHeight() + " " + profile.getPaddingLeft() + " "
                + profile.getPaddingTop() + " " + profile.getPaddingRight() + " " + profile.getPaddingBottom());
        assertFalse(EarphoneAssistUtils.loadHeadsetConnected(app));
    }
}
