/*
 * Covers the home-screen widget and the confirm screen it opens. That screen asks to start the
 * service when it is stopped and to stop it when it is running. Each test opens the screen under
 * Robolectric and answers the dialog found by its fragment tag. It then checks the recorded
 * service start or destroy broadcast, the stored don't-show-again choice, and that the screen
 * finishes.
 */
package com.lannodor.EarphoneAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.earphone.assist.EarphoneAssistUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfirmTest {
    /**
     * Broadcast action the confirm screen is expected to send to stop a running service.
     */
    private static final String DESTROY = "com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearAppFiles() {
        // Without this, a don't-show-again choice stored by one test would skip the dialog in the
        // next.
        AppTestData.clearFiles(app);
    }

    /**
     * Fakes the activity manager's list of running services with a single ServiceEarphoneAssistant
     * entry, which makes the confirm screen ask to quit instead of to start.
     */
    private void setServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ServiceEarphoneAssistant.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private ActivityConfirm openConfirm() {
        return Robolectric.buildActivity(ActivityConfirm.class).setup().get();
    }

    /** Answers the dialog shown under the tag, ticking "don't show again" first when asked. */
    private void answer(ActivityConfirm activity, String tag, String message, int button, boolean dontShowAgain) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        ((CheckBox) shadowOf(dialog).getView()).setChecked(dontShowAgain);
        // The checkbox, the dialog's custom view, is set before the click so the button handler
        // reads its state. Idling afterwards runs any work the handler posts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean destroySent() {
        // Scans every broadcast recorded since the test began or since the list was last cleared.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DESTROY.equals(intent.getAction())) return true;
        }
        return false;
    }

    private void assertServiceStarted() {
        // getNextStartedService removes the entry it returns, so each call checks a separate
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServiceEarphoneAssistant.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void widgetShowsItsImageAndEachTapOpensTheConfirmScreen() {
        // Two widget instances are created so each id is checked, and each tap must launch the
        // confirm screen on its own.
        int[] ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(WidgetMain.class, R.layout.widget, 2);
        for (int id : ids) {
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            ImageView image = widget.findViewById(R.id.widget_imageview);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(R.drawable.ic_widget, shadowOf(image.getDrawable()).getCreatedFromResId());
            image.performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityConfirm.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void stoppedServiceIsStartedOnYes() {
        ActivityConfirm activity = openConfirm();
        answer(activity, "ExecDialog", app.getString(R.string.exec_message), AlertDialog.BUTTON_POSITIVE, false);
        assertServiceStarted();
        assertFalse(EarphoneAssistUtils.loadExecDialogHidden(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningServiceIsStoppedOnYes() {
        // The service must already be seen as running when the screen opens, so that the quit
        // dialog is the one shown.
        setServiceRunning();
        ActivityConfirm activity = openConfirm();
        answer(activity, "QuitDialog", app.getString(R.string.quit_message), AlertDialog.BUTTON_POSITIVE, false);
        assertTrue(destroySent());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(EarphoneAssistUtils.loadQuitDialogHidden(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dontShowAgainIsStoredAndTheHiddenDialogActsAtOnce() {
        // This first answer ticks the box, so the choice to start without asking is stored.
        answer(openConfirm(), "ExecDialog", app.getString(R.string.exec_message), AlertDialog.BUTTON_POSITIVE, true);
        assertServiceStarted();
        assertTrue(EarphoneAssistUtils.loadExecDialogHidden(app));
        for (int tap = 0; tap < 2; tap++) { // the start leaves the choice in place for the next tap
            ActivityConfirm again = openConfirm();
            assertNull(again.getSupportFragmentManager().findFragmentByTag("ExecDialog"));
            assertServiceStarted();
            assertTrue(again.isFinishing());
        }

        // Same sequence for the quit side, once the service is seen as running.
        setServiceRunning();
        answer(openConfirm(), "QuitDialog", app.getString(R.string.quit_message), AlertDialog.BUTTON_POSITIVE, true);
        assertTrue(EarphoneAssistUtils.loadQuitDialogHidden(app));
        // Cleared so the destroy check below counts only what the dialog-less open sends.
        shadowOf(app).clearBroadcastIntents();
        ActivityConfirm again = openConfirm();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("QuitDialog"));
        assertTrue(destroySent());
        assertTrue(again.isFinishing());
    }

    @Test
    public void noClosesWithoutChange() {
        ActivityConfirm activity = openConfirm();
        // The box is ticked yet No is pressed, which shows the tick is stored only together with
        // Yes.
        answer(activity, "ExecDialog", app.getString(R.string.exec_message), AlertDialog.BUTTON_NEGATIVE, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(EarphoneAssistUtils.loadExecDialogHidden(app));
        assertTrue(activity.isFinishing());
    }
}
