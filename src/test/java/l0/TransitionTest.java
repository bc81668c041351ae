/*
 * Runs this package's transition set on a real layout and checks that its fade-out, bounds change
 * and fade-in happen one after another. It then checks the view helper that sets transition alpha,
 * visibility and bounds and maps matrices. Frames are driven by advancing the paused main looper
 * in 10 ms steps. The test records which effect is mid-way during each phase.
 */
package l0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    @Test
    public void fadeOutThenChangeBoundsThenFadeInRunOneAfterAnotherOnALayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View leaving = new View(activity);
        View moving = new View(activity);
        View coming = new View(activity);
        coming.setVisibility(View.GONE);
        // In the default horizontal LinearLayout each view is 100 wide. Hiding the first view
        // moves the second from left 100 to 0, and the third, once shown, takes the second's old
        // place.
        for (View view : new View[]{leaving, moving, coming}) root.addView(view, 100, 100);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        AutoTransition set = new AutoTransition();
        List<String> events = new ArrayList<>();
        // Listeners named by class and index, such as Fade0, ChangeBounds1 and Fade2, log each
        // child's start and end.
        for (int i = 0; i < set.getTransitionCount(); i++) {
            final String name = set.getTransitionAt(i).getClass().getSimpleName() + i;
            set.getTransitionAt(i).addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {
                    events.add("start " + name);
                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    events.add("end " + name);
                }
            });
        }
        ShadowChoreographer.setPaused(true); // frames come as the clock advances, not all at once
        // The visibility changes made after this call form the end state the transition animates
        // toward.
        TransitionManager.beginDelayedTransition(root, set);
        leaving.setVisibility(View.GONE);
        coming.setVisibility(View.VISIBLE);
        Set<String> seen = new TreeSet<>();
        // At most 200 steps of 10 ms, two simulated seconds, stopping once all six start and end
        // events are in.
        for (int step = 0; step < 200 && events.size() < 6; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Each mid-way value is tagged with the latest event, so the seen set shows which
            // phase each effect happened in. A value strictly between its ends means that
            // animation is in progress.
            String phase = events.isEmpty() ? "" : events.get(events.size() - 1);
            if (between(leaving.getTransitionAlpha(), 1)) seen.add(phase + " fades out");
            if (between(moving.getLeft(), 100)) seen.add(phase + " moves");
            if (between(coming.getTransitionAlpha(), 1)) seen.add(phase + " fades in");
        }
        assertEquals(List.of("start Fade0", "end Fade0", "start ChangeBounds1", "end ChangeBounds1",
                "start Fade2", "end Fade2"), events);
        assertEquals(Set.of("start Fade0 fades out", "start ChangeBounds1 moves", "start Fade2 fades in"), seen);
        assertEquals(0, moving.getLeft());
        assertEquals(1f, coming.getTransitionAlpha(), 0f);
    }

    private static boolean between(float value, float top) {
        return value > 0 && value < top;
    }

    @Test
    public void transitionPropertiesAreSetAndReadOnTheView() {
        ViewUtilsApi29 utils = new ViewUtilsApi29();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View view = new View(parent.getContext());
        parent.addView(view);
        parent.layout(5, 5, 105, 105);

        // Transition alpha is kept apart from the view's own alpha, which stays 1.
        utils.setTransitionAlpha(view, 0.25f);
        assertEquals(0.25f, utils.getTransitionAlpha(view), 0f);
        assertEquals(1f, view.getAlpha(), 0f);
        utils.setTransitionVisibility(view, View.INVISIBLE);
        assertEquals(View.INVISIBLE, view.getVisibility());
        utils.setLeftTopRightBottom(view, 10, 20, 40, 60);
        assertArrayEquals(new int[]{10, 20, 40, 60}, new int[]{view.getLeft(), view.getTop(), view.getRight(), view.getBottom()});

        view.setScaleX(2f);
        view.setPivotX(0f);
        // With scale 2 about pivot x 0, local point (1,1) becomes (2,1). The view's offset (10,20)
        // gives (12,21), and the parent laid out at (5,5) gives (17,26). The local matrix must map
        // that point back to (1,1).
        Matrix toGlobal = new Matrix();
        utils.transformMatrixToGlobal(view, toGlobal);
        float[] point = {1, 1};
        toGlobal.mapPoints(point);
        assertArrayEquals(new float[]{17, 26}, point, 0.001f);
        Matrix toLocal = new Matrix();
        utils.transformMatrixToLocal(view, toLocal);
        toLocal.mapPoints(point);
        assertArrayEquals(new float[]{1, 1}, point, 0.001f);
    }
}
