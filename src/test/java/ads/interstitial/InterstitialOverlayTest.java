/*
 * Checks the interstitial close view and two overlay classes inside Robolectric activities. The
 * tests cover the close button's visibility, its tap callback, its fade-in under flags, and
 * whether an overlay's onCreate finishes its host activity. Flags that a test sets are reset
 * afterwards, so no value leaks into the next test.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.internal.ads.cz;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialOverlayTest {
    /**
     * Counted by the close callback that every view built by closeView shares.
     */
    private int closeClicks;

    @After
    public void resetFlags() {
        // Setting both flags back to null after each test keeps a fade setting from carrying into
        // the next one.
        adclient.ClientFlags.getStore().set(cz.W0, null);
        adclient.ClientFlags.getStore().set(cz.X0, null);
    }

    /** A close view shown in an activity's window, as an overlay shows it. */
    private InterstitialCloseView closeView(Activity activity) {
        AdOverlayConfig config = new AdOverlayConfig();
        config.size = 32;
        config.paddingLeft = 4;
        // The lambda counts taps for closeButtonShowsHidesAndReportsTaps.
        InterstitialCloseView view = new InterstitialCloseView(activity, config, () -> closeClicks++);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        return view;
    }

    @Test
    public void closeButtonShowsHidesAndReportsTaps() {
        InterstitialCloseView view = closeView(Robolectric.buildActivity(Activity.class).setup().get());
        // The button is the view's first child.
        ImageButton button = (ImageButton) view.getChildAt(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(1f, button.getAlpha(), 0f);
        view.setHidden(true);
        assertEquals(View.GONE, button.getVisibility());
        view.setHidden(false);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(1, closeClicks);
    }

    @Test
    public void closeButtonFadesInWhenItsFlagAsksAndStaysHiddenWhenHiddenMidFade() {
        // With cz.W0 at 300 and cz.X0 true, new close buttons start at alpha 0 and animate up to
        // 1.
        adclient.ClientFlags.getStore().set(cz.W0, 300L);
        adclient.ClientFlags.getStore().set(cz.X0, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialCloseView fading = closeView(activity);
        InterstitialCloseView hidden = closeView(activity);
        ImageButton fadingButton = (ImageButton) fading.getChildAt(0);
        ImageButton hiddenButton = (ImageButton) hidden.getChildAt(0);
        assertEquals(0f, fadingButton.getAlpha(), 0f);
        // Hides the second view from inside its own fade. The checks below then show the hide
        // lasting past the animation's end, while the first button ends visible at full alpha.
        hiddenButton.animate().setUpdateListener(animation -> hidden.setHidden(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, fadingButton.getAlpha(), 0f);
        assertEquals(View.VISIBLE, fadingButton.getVisibility());
        assertEquals(1f, hiddenButton.getAlpha(), 0f);
        assertEquals(View.GONE, hiddenButton.getVisibility());
    }

    @Test
    public void errorFallbackFinishesItsActivityWhereTheSimpleOverlayDoesNot() {
        Activity errorHost = Robolectric.buildActivity(Activity.class).setup().get();
        Activity simpleHost = Robolectric.buildActivity(Activity.class).setup().get();
        AdOverlayErrorFallback fallback = new AdOverlayErrorFallback(errorHost);
        fallback.onCreate(null);
        new SimpleAdOverlay(simpleHost).onCreate(null);
        assertTrue(errorHost.isFinishing());
        // After onCreate, the fallback's overlayState field is 4 and a line has been logged under
        // the tag Ads.
        assertEquals(4, fallback.overlayState);
        assertFalse(ShadowLog.getLogsForTag("Ads").isEmpty());
        assertFalse(simpleHost.isFinishing());
    }
}
