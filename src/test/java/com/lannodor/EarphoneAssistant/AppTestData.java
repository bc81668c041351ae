package com.lannodor.EarphoneAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import app.chooser.AppInfo;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The app's stored files for tests, and a main-looper wait for the app's timer threads. */
public final class AppTestData {
    private AppTestData() {
    }

    /** Deletes the app's files, as on a fresh install. */
    public static void clearFiles(Context context) {
        File[] files = new File(Environment.getDataDirectory(), "data/" + context.getPackageName()).listFiles();
        for (File file : files == null ? new File[0] : files) file.delete();
    }

    /** A consent user who has not answered yet, outside the EEA. */
    public static ConsentInformation newConsentUser(Context context) {
        ConsentInformation consent = ConsentInformation.getInstance(context);
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        return consent;
    }

    /** Stores settings with apps A, B, C (com.a, com.b, com.c), switching on and unplug muting off. */
    public static ChooserSettings saveSettings(Context context, boolean appButtons, boolean startOnConnect,
            ChooserItemLayout volumes) {
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(context);
        settings.setApps(new AppInfo("A", "com.a", "com.a.Main"), new AppInfo("B", "com.b", "com.b.Main"),
                new AppInfo("C", "com.c", "com.c.Main"));
        settings.setNotifyAreaEnabled(appButtons);
        settings.setStartAppOnConnect(startOnConnect);
        settings.setVolumeButtonEnabled(true);
        settings.setMusicVolumeZero(false);
        if (volumes != null) settings.setStreamVolume(volumes);
        EarphoneAssistUtils.saveSettings(context, settings);
        return settings;
    }

    /** Idles the main looper, sleeping between idles for the timer threads, until done (at most ~5 s). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
