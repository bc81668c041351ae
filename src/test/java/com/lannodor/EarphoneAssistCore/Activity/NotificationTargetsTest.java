/*
 * Drives, under Robolectric, the activities that the app's notifications open: the three
 * app-button activities, the full-screen notification's target with its start and cancel actions,
 * and the volume dialog of ActivityVolumeChange with its sliders and stored stream levels. setUp
 * clears the stored files and writes test settings, and the assertions expect their app list to
 * start com.a.Main, com.b.Main and com.c.Main.
 */
package com.lannodor.EarphoneAssistCore.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import app.chooser.ChooserItemLayout;
import app.earphone.assist.EarphoneAssistUtils;

import com.lannodor.EarphoneAssistant.AppTestData;
import com.lannodor.EarphoneAssistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTargetsTest {
    /**
     * Prefix of the intent actions these activities read; each test appends the action name.
     */
    private static final String ACTION = "com.lannodor.EarphoneAssistCore.action.";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        AppTestData.clearFiles(app);
        AppTestData.saveSettings(app, true, true, null);
    }

    /** Opens the full-screen notification's target with the action and app index it carries. */
    private Activity openFullScreenTarget(String action, int appIndex) {
        // Posts notification 2000 first so a test can check that the target removes it; the intent
        // below carries the same id.
        notifications.notify(2000, new Notification.Builder(app, "NotificationChannel_start")
                .setSmallIcon(R.drawable.icon_connect).build());
        Intent intent = new Intent(app, ActivityAppFullScreenExec.class).setAction(ACTION + action)
                .putExtra("extra.APPLICATION_ID", appIndex).putExtra("extra.NOTIFICATION_ID", 2000);
        // setup() takes the activity through create, start and resume, so it has handled the
        // intent before the test looks.
        return Robolectric.buildActivity(ActivityAppFullScreenExec.class, intent).setup().get();
    }

    private DialogFragment volumeDialog(ActivityVolumeChange activity) {
        // Idles first so the dialog fragment the activity shows has been added before it is looked
        // up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VolumeChane");
    }

    private void slide(DialogFragment dialog, int seekBarId, int progress) {
        ((SeekBar) dialog.getDialog().findViewById(seekBarId)).setProgress(progress);
    }

    // The three app buttons launch chosen apps 1, 2 and 3.
    @Test
    public void appButtonsLaunchChosenApps() {
        Class<?>[] buttons = {ActivityAppExec1.class, ActivityAppExec2.class, ActivityAppExec3.class};
        String[] apps = {"com.a.Main", "com.b.Main", "com.c.Main"};
        for (int i = 0; i < 3; i++) {
            // asSubclass turns each Class<?> into a Class of Activity that buildActivity accepts;
            // after setup, each activity has started its app and is finishing.
            Activity activity = Robolectric.buildActivity(buttons[i].asSubclass(Activity.class)).setup().get();
            assertEquals(apps[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    // The full-screen notification's start action starts the app and removes the notification.
    @Test
    public void fullScreenStartActionStartsAppAndCancelsNotification() {
        // Index 2 is the third app, so com.c.Main is expected.
        Activity activity = openFullScreenTarget("NOTIFICATION_STARTAPP", 2);

        assertEquals("com.c.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(2000));
        assertTrue(activity.isFinishing());
    }

    // The cancel action only removes the notification.
    @Test
    public void fullScreenCancelActionOnlyCancelsNotification() {
        Activity activity = openFullScreenTarget("NOTIFICATION_CANCEL", 2);

        // No activity is started, yet notification 2000 is gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(notifications).getNotification(2000));
    }

    // The volume button's dialog sets the live volumes from its sliders (the ring slider sets
    // notifications too), and the screen finishes when the dialog closes.
    @Test
    public void volumeDialogSlidersSetLiveVolumesAndCloseFinishes() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ActivityVolumeChange activity = Robolectric.buildActivity(ActivityVolumeChange.class).setup().get();
        DialogFragment dialog = volumeDialog(activity);

        slide(dialog, R.id.seek_music, 11);
        // Setting ring to 5 also sets the notification stream to 5, as the checks below show.
        slide(dialog, R.id.seek_ring, 5);
        slide(dialog, R.id.seek_alarm, 4);
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        dialog.dismiss();
        // Idling lets the dismiss reach the activity, which then finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // While connected, a volume key changes its own stream's stored field, saved when a slider moves.
    @Test
    public void volumeDialogStoresEachStreamInItsOwnFieldWhileConnected() {
        // Marks the headset volumes as applied, which is the connected state this test needs.
        EarphoneAssistUtils.saveHeadsetVolumesApplied(app, true);
        DialogFragment dialog = volumeDialog(Robolectric.buildActivity(ActivityVolumeChange.class).setup().get());
        // Stream s gets the value s+1: voice call 1, system 2, ring 3, music 4, alarm 5 and
        // notification 6.
        for (int stream = 0; stream <= 5; stream++) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", stream + 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Moving a slider is what writes the stored settings.
        slide(dialog, R.id.seek_call, 1);

        ChooserItemLayout stored = EarphoneAssistUtils.loadSettings(app).getStreamVolume();
        // The stored fields map to streams as follows: width is music, height is ring, paddingLeft
        // is notification, paddingTop is alarm, paddingRight is system and paddingBottom is voice
        // call. The string therefore reads the values from voice call through to notification.
        assertEquals("1 2 3 4 5 6", stored.getPaddingBottom() + " " + stored.getPaddingRight() + " "
                + stored.getHeight() + " " + stored.getWidth() + " " + stored.getPaddingTop() + " " + stored.getPaddingLeft());
    }
}
