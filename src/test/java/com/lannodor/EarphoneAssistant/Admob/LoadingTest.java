/*
 * Drives the Loading splash activity under Robolectric and checks that it hands over to
 * ActivitySetting exactly once on each path: the animation running out, the skip button and the
 * back key. Before each test the consent user is reset to unanswered and outside the EEA. Helpers
 * let a test start the activity without running its posted work, then pump the main looper one
 * task or one idle at a time, with short sleeps so background threads can post. Whether an
 * interstitial was requested is read from the LoadingTask log tag. In the EEA case the stored
 * consent status must stay UNKNOWN.
 */
package com.lannodor.EarphoneAssistant.Admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.lannodor.EarphoneAssistant.ActivitySetting;
import com.lannodor.EarphoneAssistant.AppTestData;
import com.lannodor.EarphoneAssistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * Shared consent store, reset in newUser; tests change its status or geography before they
     * build the activity, so the splash sees the new values on create.
     */
    private ConsentInformation consent;

    @Before
    public void newUser() {
        consent = AppTestData.newConsentUser(RuntimeEnvironment.getApplication());
    }

    /** Started, not made visible: nothing posted runs until the test says so. */
    private static Loading start() {
        return Robolectric.buildActivity(Loading.class).create().start().resume().get();
    }

    /** Runs the main looper until the splash hands over, and checks it hands over once, to settings. */
    private static void assertOpensSettingsOnce(Loading splash) throws InterruptedException {
        Intent next = null;
        // Polls for at most 100 rounds, idling and then sleeping 20 ms while nothing has started,
        // which gives background timers about 2 s to post the hand-over.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        // If nothing started within the rounds, next is still null and this line throws, which
        // fails the test.
        assertEquals(ActivitySetting.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Waits and idles once more so that a second, late hand-over from another path would show
        // up as a started activity; the next assert allows none.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static boolean interstitialRequested() {
        // Any log line under that tag counts as a request; only emptiness is checked.
        return !ShadowLog.getLogsForTag("LoadingTask").isEmpty();
    }

    /** Down then up, tracked as a shown window's decor view tracks them. */
    private static void pressBack(Loading splash) {
        // One DispatcherState is shared by both events because Activity only treats the up as a
        // back press when the down was tracked, which needs that state.
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(splash, state, splash);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(splash, state, splash);
    }

    @Test
    public void newUserSeesTheAnimationThenTheSettingsScreen() throws Exception {
        // setup also makes the activity visible, unlike start(), so the background animation is
        // already running when it is read.
        Loading splash = Robolectric.buildActivity(Loading.class).setup().get();
        AnimationDrawable animation = (AnimationDrawable) splash.findViewById(R.id.imageView).getBackground();
        assertTrue(animation.isRunning());
        assertOpensSettingsOnce(splash);
    }

    @Test
    public void newUserSkipActsOnceTheStatusIsResolved() throws Exception {
        Loading splash = start();
        View skip = splash.findViewById(R.id.btnSkip);
        skip.performClick();
        // The status is still being resolved, so this first click must neither finish the splash
        // nor open anything.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Runs posted tasks one at a time, at most 20, and stops as soon as skip shows, that is,
        // at the moment the status is resolved.
        for (int i = 0; i < 20 && skip.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertOpensSettingsOnce(splash);
        // A skip after resolution opens settings without logging an interstitial request.
        assertFalse(interstitialRequested());
    }

    @Test
    public void storedStatusBackKeyEndsTheWaitAtOnce() throws Exception {
        // A stored answer is known at start, so skip is already visible without any looper run.
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        Loading splash = start();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnSkip).getVisibility());
        pressBack(splash);
        // Finishing before any looper run shows that the back key acts at once, not after the
        // wait.
        assertTrue(splash.isFinishing());
        assertOpensSettingsOnce(splash);
        assertFalse(interstitialRequested());
    }

    @Test
    public void unansweredUserInTheEeaCannotSkipTheAdWait() throws Exception {
        // An EEA user who has not answered still reaches settings through skip, but only after an
        // interstitial request is logged, and the answer stays unknown.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        Loading splash = start();
        View skip = splash.findViewById(R.id.btnSkip);
        for (int i = 0; i < 20 && skip.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        skip.performClick();
        assertOpensSettingsOnce(splash);
        assertTrue(interstitialRequested());
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
    }
}
