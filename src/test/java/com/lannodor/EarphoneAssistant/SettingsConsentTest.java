/*
 * Checks how ActivitySetting handles ad consent: when the banner load starts, which status it is
 * broadcast with, and when a policy error entry is offered in the preference list. Each test
 * starts from an unanswered consent user outside the EEA, and EEA tests move it there through the
 * debug geography. Banner loads are counted from log lines under ConsentTask. The status is read
 * from the first broadcast carrying the consent action. The consent form is driven through the
 * latest alert dialog.
 */
package com.lannodor.EarphoneAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsConsentTest {
    private ConsentInformation consent;

    @Before
    public void newUser() {
        consent = AppTestData.newConsentUser(RuntimeEnvironment.getApplication());
    }

    /**
     * Unlike AppTestData.idleUntil, this sleeps before each idle and asserts at the end, so a
     * condition not met within 100 rounds of 20 ms fails right here.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int bannerLoads() {
        // Each log line under the tag is one banner load, so a reload after an answer moves the
        // count from 1 to 2.
        return ShadowLog.getLogsForTag("ConsentTask").size();
    }

    /**
     * Matches by title among the direct children of other_category and returns null when no child
     * has that title, which the tests read as "entry not offered".
     */
    private static Preference policyErrorEntry(ActivitySetting activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_content);
        PreferenceGroup group = fragment.findPreference("other_category");
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (activity.getString(R.string.admod_policy_error_title).equals(group.getPreference(i).getTitle())) {
                return group.getPreference(i);
            }
        }
        return null;
    }

    private static ConsentStatus broadcastStatus() {
        // Only the first broadcast with the consent action is used; null means the app sent none.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("com.example.ConsentStatusUtil.getConsentStatus".equals(intent.getAction())) {
                return (ConsentStatus) intent.getSerializableExtra("extraConsent");
            }
        }
        return null;
    }

    @Test
    public void unansweredUserInTheEeaAnswersThroughThePolicyErrorEntry() throws Exception {
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        // In the EEA the first banner load happens while the status is still UNKNOWN.
        idleUntil(() -> bannerLoads() == 1);
        assertEquals(ConsentStatus.UNKNOWN, broadcastStatus());
        policyErrorEntry(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The positive button records a personalised answer, which the next assert checks on the
        // stored status.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        // The answer triggers a second banner load.
        idleUntil(() -> bannerLoads() == 2);
    }

    @Test
    public void newUserOutsideTheEeaGetsPersonalisedAdsAndNoEntry() throws Exception {
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        idleUntil(() -> bannerLoads() == 1);
        // Outside the EEA an unanswered user is broadcast as personalised and gets no policy error
        // entry.
        assertEquals(ConsentStatus.PERSONALIZED, broadcastStatus());
        assertNull(policyErrorEntry(activity));
    }

    @Test
    public void storedStatusStartsTheBannerAtOnceAndDestroyDropsIt() throws Exception {
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Built without setup, so the activity is never made visible; the sleep below gives
        // background work time to run before destroy.
        ActivityController<ActivitySetting> controller = Robolectric.buildActivity(ActivitySetting.class)
                .create().start().resume();
        assertNull(policyErrorEntry(controller.get()));
        Thread.sleep(100);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying before the main looper runs means no banner load is logged and no status is
        // broadcast.
        assertEquals(0, bannerLoads());
        assertNull(broadcastStatus());
    }

    @Test
    public void formErrorGoesToHandleFormError() throws Exception {
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        policyErrorEntry(activity).performClick();
        // Finishing right after the click stops the form from showing: the manager logs a form
        // error, no dialog exists and the status stays UNKNOWN.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("ConsentManager").get(0).msg.startsWith("Consent form error"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
    }
}
