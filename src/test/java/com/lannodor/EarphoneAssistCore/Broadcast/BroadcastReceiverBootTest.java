/*
 * Sends boot, package-replaced and restart-alarm events under Robolectric and checks which start
 * of ServiceEarphoneAssistant follows. The tests check the Event extra that start carries, which
 * stored flags survive, and whether the restarted service registers for headset plug events again.
 * Flags are written and read through EarphoneAssistUtils, and setUp clears the stored files so
 * each test starts with none.
 */
package com.lannodor.EarphoneAssistCore.Broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import app.earphone.assist.EarphoneAssistUtils;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;
import com.lannodor.EarphoneAssistant.AppTestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverBootTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppTestData.clearFiles(app);
    }

    /**
     * Idles the main looper so the receiver runs, then returns the next service start, or null
     * when none was asked for.
     */
    private Intent send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    // At boot the service starts only when its flag is set; the hidden-dialog choices stay.
    @Test
    public void bootStartsServiceWhenItsFlagIsSet() {
        // With no stored flags, boot starts nothing.
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));

        EarphoneAssistUtils.saveRestartPending(app, true);
        EarphoneAssistUtils.saveExecDialogHidden(app, true);
        EarphoneAssistUtils.saveQuitDialogHidden(app, true);
        Intent started = send(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(ServiceEarphoneAssistant.class.getName(), started.getComponent().getClassName());
        assertEquals("New", started.getStringExtra("Event"));
        assertTrue(EarphoneAssistUtils.loadExecDialogHidden(app));
        assertTrue(EarphoneAssistUtils.loadQuitDialogHidden(app));
    }

    // A service destroyed without a stop request is brought back by its alarm (RESTART
    // with its flag set), listening for the headset again.
    @Test
    public void restartAlarmBringsTheServiceBackListening() {
        // Starting the service with New and destroying it without a stop request leaves its
        // restart alarm scheduled.
        Robolectric.buildService(ServiceEarphoneAssistant.class,
                new Intent().putExtra("Event", "New")).create().startCommand(0, 1).destroy();
        // The system drops the receivers the destroyed service left registered.
        shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).forEach(app::unregisterReceiver);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // Fires that alarm by hand; its broadcast reaches the receiver only after the main looper
        // idles.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceEarphoneAssistant.class.getName(), started.getComponent().getClassName());
        assertEquals("New", started.getStringExtra("Event"));
        // Runs the started service so the test can see it register for headset plugs again.
        Robolectric.buildService(ServiceEarphoneAssistant.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    // After an update, a connected headset is replayed to the service, which listens for the
    // headset again; the shortcuts are removed.
    @Test
    public void packageReplacedReplaysHeadsetEventAndRemovesShortcuts() throws InterruptedException {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // A dynamic shortcut that the package-replaced handling must remove.
        shortcuts.setDynamicShortcuts(Collections.singletonList(
                new ShortcutInfo.Builder(app, "s").setShortLabel("s").setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        EarphoneAssistUtils.saveRestartPending(app, true);
        EarphoneAssistUtils.saveHeadsetConnected(app, true);
        EarphoneAssistUtils.savePlugReceiverRegistered(app, true); // left by the replaced app's service

        // With the connected flag set, the service start replays a headset plug: Event carries the
        // plug action, Connected is true and AppStart is false.
        Intent replay = send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("android.intent.action.HEADSET_PLUG", replay.getStringExtra("Event"));
        assertTrue(replay.getBooleanExtra("Connected", false));
        assertFalse(replay.getBooleanExtra("AppStart", true));
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

        Robolectric.buildService(ServiceEarphoneAssistant.class, replay).create().startCommand(0, 1);
        // The wait lasts until the stored plug-receiver flag reads true.
        AppTestData.idleUntil(() -> EarphoneAssistUtils.loadPlugReceiverRegistered(app));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        // The connected flag is still set after the service has run.
        assertTrue(EarphoneAssistUtils.loadHeadsetConnected(app));

        // With the headset flag cleared, the same broadcast gives a plain New start.
        EarphoneAssistUtils.saveHeadsetConnected(app, false);
        assertEquals("New", send(Intent.ACTION_MY_PACKAGE_REPLACED).getStringExtra("Event"));
    }
}
