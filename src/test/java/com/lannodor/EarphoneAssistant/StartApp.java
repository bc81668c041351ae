/*
 * Drives the launcher activity until it starts another screen, then builds that screen from the
 * captured intent, prints its toolbar title and preference tree, and renders it to a PNG. The main
 * looper is idled by hand at each stage because Robolectric runs posted work only when told to.
 * Native graphics mode makes the draw produce real pixels.
 */
package com.lannodor.EarphoneAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.lannodor.EarphoneAssistant.Admob.Loading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: opens the launcher activity, follows it to the screen it hands
 * over to, prints that screen's titles and summaries and saves it as target/start/settings.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Loading splash = Robolectric.buildActivity(Loading.class).setup().get();
        Intent next = null;
        // Polls up to 100 times with a real 50 ms sleep, about five seconds in all, because the
        // handover may come from delayed work. Each pass runs what has been posted to the main
        // looper and stops once a started activity is recorded.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash screen handed over to no screen");
        }
        System.out.println("launcher " + splash.getClass().getSimpleName() + " -> " + next.getComponent().getClassName());
        // Built from the captured intent, so the settings screen receives the intent the launcher
        // sent.
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        System.out.println("title: " + toolbar.getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.frame_content);
        print(fragment.getPreferenceScreen(), "");

        // The window is measured and laid out at a fixed 480 by 800, the bitmap's size, so the
        // capture does not depend on the size the test host gives the window.
        View root = settings.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/settings.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Walks the group depth first, skipping hidden preferences with their children and indenting
     * two spaces per level. Nested PreferenceScreen entries are printed but not opened, since they
     * stand for separate screens.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (!preference.isVisible()) continue;
            CharSequence summary = preference.getSummary();
            System.out.println(indent + "- " + preference.getTitle() + (summary == null ? "" : " (" + summary + ")"));
            if (preference instanceof PreferenceGroup && !(preference instanceof androidx.preference.PreferenceScreen)) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
