/*
 * Static helpers for an earphone assistant that keep small values, volume profiles and chooser
 * settings in binary files in the app's private data directory. Each save deletes the old file and
 * writes a new one, and each load falls back to a default when the file is missing or broken.
 * Stream volumes are read through AudioManager. startVolumeTimer applies a stored profile with a
 * VolumeRestoreTask that writes each stream, checks it by reading it back, retries over two passes
 * for about two seconds and reports through VolumeCallback. The notification-policy flag decides
 * whether getRingerState and setRingerMode treat ringer values as interruption filters or ringer
 * modes. Other helpers query system state, launch chosen activities, schedule a restart alarm and
 * show toasts on the main thread.
 */
package app.earphone.assist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.chooser.AppInfo;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;

import res.AppColors;
import res.AppDrawables;
import res.AppStrings;

import com.lannodor.EarphoneAssistCore.Broadcast.BroadcastReceiverBoot;
import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static members; its mutable state is the three static fields below, shared across the
 * whole process.
 */
public class EarphoneAssistUtils {
    
    /**
     * Set by getLauncherActivities and read by LabelComparator, so the comparator works only after
     * that method has stored a PackageManager.
     */
    private static PackageManager packageManager = null;
    
    /**
     * The timer of the restore currently in charge, or null; startVolumeTimer replaces it and
     * VolumeRestoreTask.endRestore clears it, both while holding the class lock.
     */
    private static Timer timer = null;
    
    /**
     * True from the construction of a VolumeRestoreTask until the restore that still owns timer
     * ends; exposed through isVolumeAdjusting.
     */
    private static boolean volumeAdjusting = false;

    /**
     * Reads one boolean from the notification-policy flag file in the app's data directory, and
     * yields false if that file is missing, empty or unreadable. saveNotificationPolicyFlag writes
     * this file, and the flag decides between interruption filter and ringer mode in setRingerMode
     * and getRingerState.
     */
    public static boolean loadNotificationPolicyFlag(Context context) {
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                context.getPackageName(), context.getResources().getString(AppStrings.notificationPolicyFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Writes one boolean to the file named by AppStrings.wiredFlagFile, which
     * loadHeadsetVolumesApplied reads back. The old file is deleted first and a new one created.
     * The result is false if the delete fails, if createNewFile returns false or if any I/O
     * exception occurs, and no exception reaches the caller.
     */
    public static boolean saveHeadsetVolumesApplied(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.wiredFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                // createNewFile would return false for a file that still exists, so when the
                // delete fails the method returns here, the stale value stays and failure is
                // reported.
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                // writeBoolean stores a single byte, 1 for true and 0 for false, which readBoolean
                // in the matching loader turns back into the flag.
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Uses the same delete, create and write pattern, storing the value in the file named by
     * AppStrings.bluetoothFlagFile, which loadQuitDialogHidden reads.
     */
    public static boolean saveQuitDialogHidden(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.bluetoothFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Returns false when the AppStrings.bluetoothFlagFile file is absent or cannot be read, so a
     * value that was never saved reads as false.
     */
    public static boolean loadQuitDialogHidden(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.bluetoothFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Counterpart of saveHeadsetVolumesApplied over AppStrings.wiredFlagFile; an absent or
     * unreadable file gives false.
     */
    public static boolean loadHeadsetVolumesApplied(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.wiredFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Stores the boolean in the AppStrings.mediaFlagFile file. It returns true only when the old
     * file was removed, a new one created and the byte written.
     */
    public static boolean saveExecDialogHidden(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.mediaFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Reads the AppStrings.mediaFlagFile boolean, or false when the file is missing or unreadable.
     */
    public static boolean loadExecDialogHidden(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.mediaFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Stores the boolean in the AppStrings.vibrateFlagFile file. startAssistantService writes
     * false here before it starts the service.
     */
    public static boolean savePlugReceiverRegistered(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.vibrateFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Reads the AppStrings.vibrateFlagFile boolean, defaulting to false.
     */
    public static boolean loadPlugReceiverRegistered(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.vibrateFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Stores the boolean in AppStrings.displayFlagFile, under the same failure rules as the other
     * save methods.
     */
    public static boolean saveHeadsetConnected(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.displayFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Reads AppStrings.displayFlagFile, or false when the file is missing or unreadable.
     */
    public static boolean loadHeadsetConnected(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.displayFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Stores the boolean in AppStrings.autoPlayFlagFile, replacing any earlier file.
     */
    public static boolean saveVolumeReceiverRegistered(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.autoPlayFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Reads AppStrings.autoPlayFlagFile; a missing or unreadable file gives false.
     */
    public static boolean loadVolumeReceiverRegistered(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.autoPlayFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Reads the boolean that saveRestartPending stores in AppStrings.headsetFlagFile, or false if
     * that file is absent or broken.
     */
    public static boolean loadRestartPending(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.headsetFlagFile));
        boolean flag = false;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                flag = inStream.readBoolean();
            } catch (Exception e) {

            }
        }
        return flag;
    }

    /**
     * Stores the boolean that loadRestartPending reads, using the delete-then-create pattern.
     */
    public static boolean saveRestartPending(Context context, boolean flag) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.headsetFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Clears the plug-receiver flag before the start, so the service begins with that flag false.
     * The service gets the extra Event set to New, and startServiceCompat starts it as a
     * foreground service on API 26 and later.
     */
    public static void startAssistantService(Context context) {
        savePlugReceiverRegistered(context, false);
        Intent intent = new Intent(context, ServiceEarphoneAssistant.class);
        intent.putExtra("Event", "New");
        startServiceCompat(context, intent);
    }

    /**
     * Computes the weighted luma 0.299 R + 0.587 G + 0.114 B, scales it to 0..1 and inverts it. A
     * color counts as light when the inverted value is below 0.5, that is, when luma is above
     * 127.5. Example: gray 128 gives 1 - 128/255 ≈ 0.498, so it is light, and gray 127 gives ≈
     * 0.502, so it is dark.
     */
    private static boolean isLightColor(int color) {
        return 1-( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255 < 0.5;
    }

    /**
     * Deletes only the profile stored with forRestore false (AppStrings.volumeProfileOffFile) and
     * leaves the restore-side file alone. It returns false if that file did not exist or could not
     * be removed.
     */
    public static boolean deleteVolumeProfile(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.volumeProfileOffFile));
        boolean deleted = false;
        if (flagFile.exists()) {
            deleted = flagFile.delete();
        }
        return deleted;
    }

    /**
     * Writes seven ints in this order: width, height, paddingLeft, paddingTop, paddingRight,
     * paddingBottom, spacing. loadVolumeProfile must read them in the same order. forRestore true
     * selects the file that hasVolumeProfile checks, and false selects the one deleteVolumeProfile
     * removes. VolumeRestoreTask reads width as music, height as ring, paddingLeft as
     * notification, paddingTop as alarm, paddingBottom as voice call and spacing as the ringer
     * value.
     */
    public static boolean saveVolumeProfile(Context context, ChooserItemLayout profile, boolean forRestore) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File volumesFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(forRestore ? AppStrings.volumeProfileOnFile : AppStrings.volumeProfileOffFile));
        DataOutputStream outStream;
        try {
            if (volumesFile.exists()) {
                if (!volumesFile.delete()) {
                    return false;
                }
            }
            if (volumesFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(volumesFile));
                outStream.writeInt(profile.getWidth());
                outStream.writeInt(profile.getHeight());
                outStream.writeInt(profile.getPaddingLeft());
                outStream.writeInt(profile.getPaddingTop());
                outStream.writeInt(profile.getPaddingRight());
                outStream.writeInt(profile.getPaddingBottom());
                outStream.writeInt(profile.getSpacing());
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Returns null only when the file is absent. If reading fails partway, the profile is still
     * returned with the fields read so far, and the rest keep what the no-argument constructor
     * set. Callers therefore cannot tell a complete profile from a truncated one.
     */
    public static ChooserItemLayout loadVolumeProfile(Context context, boolean forRestore) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(forRestore ? AppStrings.volumeProfileOnFile : AppStrings.volumeProfileOffFile));
        DataInputStream inStream = null;
        if (flagFile.exists()) {
            ChooserItemLayout profile = new ChooserItemLayout();
            try {
                inStream = new DataInputStream(new FileInputStream(flagFile));
                profile.setWidth(inStream.readInt());
                profile.setHeight(inStream.readInt());
                profile.setPaddingLeft(inStream.readInt());
                profile.setPaddingTop(inStream.readInt());
                profile.setPaddingRight(inStream.readInt());
                profile.setPaddingBottom(inStream.readInt());
                profile.setSpacing(inStream.readInt());
                // Closes the stream on success; the catch below closes it on failure, because
                // try-with-resources does not manage this stream.
                inStream.close();
            } catch (Exception e) {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e1) {

                    }
                }
            }
            return profile;
        }
        return null;
    }

    /**
     * Checks only the forRestore-true file, which is the one saveVolumesIfNoHeadset writes.
     */
    public static boolean hasVolumeProfile(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File volumesFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.volumeProfileOnFile));
        return volumesFile.exists();
    }

    /**
     * Writes six ints for the stream volumes (spacing is not written), then the name, package and
     * activity of the first three apps as modified UTF-8 strings, then six booleans. loadSettings
     * reads this exact order, so a change here needs the same change there. The app list must hold
     * at least three entries. Any exception gives false, including the one writeUTF throws for a
     * null string. On success the app count is refreshed.
     */
    public static boolean saveSettings(Context context, ChooserSettings settings) {
        boolean saved = true;
        String myPackageName = context.getApplicationInfo().packageName;
        File settingsFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.chooserSettingsFile));
        DataOutputStream outStream;
        try {
            if (settingsFile.exists()) {
                if (!settingsFile.delete()) {
                    return false;
                }
            }
            if (settingsFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(settingsFile));
                ChooserItemLayout layout = settings.getStreamVolume();
                outStream.writeInt(layout.getWidth());
                outStream.writeInt(layout.getHeight());
                outStream.writeInt(layout.getPaddingLeft());
                outStream.writeInt(layout.getPaddingTop());
                outStream.writeInt(layout.getPaddingRight());
                outStream.writeInt(layout.getPaddingBottom());
                List<AppInfo> appList = settings.getAppList();
                outStream.writeUTF(appList.get(0).getName());
                outStream.writeUTF(appList.get(0).getPackageName());
                outStream.writeUTF(appList.get(0).getActivityName());
                outStream.writeUTF(appList.get(1).getName());
                outStream.writeUTF(appList.get(1).getPackageName());
                outStream.writeUTF(appList.get(1).getActivityName());
                outStream.writeUTF(appList.get(2).getName());
                outStream.writeUTF(appList.get(2).getPackageName());
                outStream.writeUTF(appList.get(2).getActivityName());
                outStream.writeBoolean(settings.isShowFooter());
                outStream.writeBoolean(settings.isVolumeButtonEnabled());
                outStream.writeBoolean(settings.isNotifyAreaEnabled());
                outStream.writeBoolean(settings.isChangeVolumeEnabled());
                outStream.writeBoolean(settings.isMusicVolumeZero());
                outStream.writeBoolean(settings.isStartAppOnConnect());
                outStream.flush();
                outStream.close();
                // Recounted after the write, so the in-memory count matches the names just saved.
                settings.setAppCount(countEnabledApps(settings));
                return saved;
            }
        } catch (Exception e) {

        }
        return false;
    }
    
    /**
     * Orders launcher entries by label, uppercased in the default locale, so letter case does not
     * change the order. It reads the static packageManager and loads both labels again on every
     * comparison.
     */
    private static class LabelComparator implements Comparator<ResolveInfo> {
        
        @Override
        public int compare(ResolveInfo first, ResolveInfo second) {
            String firstText = first.loadLabel(packageManager).toString().toUpperCase(Locale.getDefault());
            String secondText = second.loadLabel(packageManager).toString().toUpperCase(Locale.getDefault());
            return firstText.compareTo(secondText);
        }
    }

    /**
     * Finds all activities that handle MAIN with the LAUNCHER category and sorts them by label.
     * packageManager must be stored first, because LabelComparator reads that static field during
     * the sort.
     */
    public static List<ResolveInfo> getLauncherActivities(Context context) {
        packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchableApps = packageManager.queryIntentActivities(i, 0);
        Collections.sort(launchableApps, new LabelComparator());
        return launchableApps;
    }

    /**
     * Resolves a color resource with the context's theme on API 23 and later, where the
     * two-argument overload exists, and without a theme before that.
     */
    public static int getColorCompat(Context context, int resource) {
        int color;
        if (Build.VERSION.SDK_INT >= 23) {
            color = context.getResources().getColor(resource, context.getTheme());
        } else {
            color = context.getResources().getColor(resource);
        }
        return color;
    }

    /**
     * Sets the navigation bar to AppColors.navigationBarColor and, if asked, sets its divider
     * color. The light-navigation-bar flag is then set when isLightColor judges the bar color
     * light, so the bar icons draw dark, and is cleared otherwise.
     */
    public static void applyNavigationBarColor(Activity activity, boolean withDivider) {
        Window window = activity.getWindow();
        int color = activity.getColor(AppColors.navigationBarColor);
        window.setNavigationBarColor(color);
        if (withDivider) {
            window.setNavigationBarDividerColor(activity.getColor(AppColors.navigationBarDividerColor));
        }
        // Reads the current system UI flags and changes only the light-navigation-bar bit, so the
        // other visibility bits stay as they were.
        int uiFlag = window.getDecorView().getSystemUiVisibility();
        if (isLightColor(activity.getColor(AppColors.navigationBarColor))) {
            uiFlag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            uiFlag &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(uiFlag);
    }

    /**
     * Looks up the app_name string by name in this package; getIdentifier returns 0 when it is
     * absent, and showStyledToast checks for that.
     */
    public static int getAppNameResId(Context context) {
        return context.getResources().getIdentifier("app_name", "string", context.getPackageName());
    }

    /**
     * Looks up a color resource by name in this package, returning 0 when none exists.
     */
    public static int getColorResId(Context context, String colorName) {
        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }

    public static void setStatusBarColorRes(Activity activity, int resource) {
        activity.getWindow().setStatusBarColor(activity.getColor(resource));
    }

    /**
     * Runnable that showToastAsync runs on a worker thread. Its run only posts ToastPoster to the
     * main looper, where the toast is built and shown. The Handler is tied to the main looper when
     * the task is constructed, so the task can be created on any thread.
     */
    private static class ToastTask implements Runnable {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private String message;

        private final Context context;

        private final Runnable toastRunnable = new ToastPoster();

        public ToastTask(Context context) {
            this.message = "";
            this.context = context;
        }

        /**
         * ToastPoster reads the message when it runs on the main thread, not when it is posted.
         */
        public void setMessage(String text) {
            this.message = text;
        }

        @Override
        public void run() {
            mainHandler.post(toastRunnable);
        }

        private class ToastPoster implements Runnable {

            @Override
            public void run() {
                showStyledToast(context, message);
            }
        }
    }

    /**
     * Builds a layout from each stream's maximum index. Without an AudioManager it returns an
     * empty ChooserItemLayout, whose values come from that class's no-argument constructor.
     */
    public static ChooserItemLayout getMaxVolumes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager != null) {
            return new ChooserItemLayout(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        }
        return new ChooserItemLayout();
    }

    /**
     * Reads the same streams as getMaxVolumes but takes their current indexes, and adds
     * getRingerState as a seventh value. Without an AudioManager it returns the no-argument
     * layout.
     */
    public static ChooserItemLayout getCurrentVolumes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager != null) {
            return new ChooserItemLayout(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamVolume(AudioManager.STREAM_RING),
                    audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                    audioManager.getStreamVolume(AudioManager.STREAM_ALARM),
                    audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
                    audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                    getRingerState(context));
        }
        return new ChooserItemLayout();
    }

    /**
     * Saves the current volumes as the restore profile only while no wired, SCO or A2DP output is
     * reported on. If the AudioManager is null, every check throws, and the innermost fallback
     * saves without checking any output.
     */
    public static void saveVolumesIfNoHeadset(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        // each fallback skips the headset check that failed before
        try {
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()
                    || audioManager.isBluetoothA2dpOn()) {
                return;
            }
            // forRestore true writes the file that hasVolumeProfile checks and that restores use.
            saveVolumeProfile(context, getCurrentVolumes(context), true);
        } catch (Exception e) {
            try {
                if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
                    return;
                }
                saveVolumeProfile(context, getCurrentVolumes(context), true);
            } catch (Exception e1) {
                try {
                    if (audioManager.isBluetoothA2dpOn()) {
                        return;
                    }
                    saveVolumeProfile(context, getCurrentVolumes(context), true);
                } catch (Exception e2) {
                    // Reached when even isBluetoothA2dpOn throws; the profile is then saved
                    // without checking any output.
                    saveVolumeProfile(context, getCurrentVolumes(context), true);
                }
            }
        }
    }

    /**
     * Negative values are ignored, which covers the -1 that getRingerState returns when no manager
     * is available. On API 23 and later, with the notification-policy flag set, the value is an
     * interruption filter for NotificationManager; otherwise it is an AudioManager ringer mode.
     * getRingerState uses the same rule, so a stored value keeps its meaning only while that flag
     * is unchanged. A SecurityException, such as when policy access is missing, is swallowed.
     */
    public static void setRingerMode(Context context, int value) {
        if (value < 0) return;
        if (Build.VERSION.SDK_INT >= 23 && loadNotificationPolicyFlag(context)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    notificationManager.setInterruptionFilter(value);
                } catch (SecurityException ignored) {
                }
            }
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    audioManager.setRingerMode(value);
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    /**
     * Schedules a broadcast to BroadcastReceiverBoot with a restart action 5 seconds from now.
     * Request code 1 with FLAG_UPDATE_CURRENT makes a repeated call reuse the same PendingIntent,
     * so the new alarm replaces the earlier one. On API 23 and later FLAG_IMMUTABLE is added, and
     * the alarm is exact, wakes the device and may fire while idle. On older releases it is exact
     * but uses RTC, so it does not wake the device.
     */
    public static void scheduleRestart(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent i1 = new Intent(context, BroadcastReceiverBoot.class);
            i1.setAction("com.lannodor.EarphoneAssistCore.action.RESTART");
            PendingIntent pI = PendingIntent.getBroadcast(context, 1, i1, Build.VERSION.SDK_INT >= 23
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            // Calendar.add with SECOND gives the current wall-clock time plus 5000 ms, which
            // matches the RTC-based alarm types below.
            calendar.add(Calendar.SECOND, 5);
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pI);
            } else {
                alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pI);
            }
        }
    }

    /**
     * Only checks that the policy-access settings screen exists and never opens it. If the screen
     * exists, the flag is saved as true and the result says whether access is already granted, or
     * true when there is no NotificationManager. If it does not exist, the flag is saved as false,
     * which sends setRingerMode and getRingerState to AudioManager, and true is returned. Below
     * API 23 nothing is saved and the result is true.
     */
    public static boolean requestNotificationPolicy(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent i1 = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            if (i1.resolveActivity(context.getPackageManager()) != null) {
                saveNotificationPolicyFlag(context, true);
                NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                return n == null || n.isNotificationPolicyAccessGranted();
            } else {
                saveNotificationPolicyFlag(context, false);
            }
        }
        return true;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases always report
     * true.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Counts how many of the first three app slots have a non-empty name; a list shorter than
     * three throws. Example: names "Player", "" and "Radio" give 2.
     */
    private static int countEnabledApps(ChooserSettings settings) {
        int ret = 0;
        List<AppInfo> appList = settings.getAppList();
        if (!appList.get(2).getName().isEmpty()) ret++;
        if (!appList.get(1).getName().isEmpty()) ret++;
        if (!appList.get(0).getName().isEmpty()) ret++;
        return ret;
    }

    /**
     * Dynamic shortcuts exist only from API 25, so older releases do nothing here.
     */
    public static void removeShortcuts(Context context) {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    public static void handleAppSelected(final Context context, final AppInfo appInfo) {

    }

    /**
     * Scans the running services for one whose class name equals serviceClass's name;
     * Integer.MAX_VALUE asks for every entry. Without an ActivityManager the result is false. On
     * newer releases the list is limited to the caller's own services, which still covers this
     * app's service.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the same scan as isServiceRunning, fixed to ServiceEarphoneAssistant.
     */
    public static boolean isAssistantServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert manager != null;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceEarphoneAssistant.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * PHONE_TYPE_NONE is 0, so any real phone type counts as telephony; a missing TelephonyManager
     * gives false.
     */
    public static boolean hasTelephony(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        return telephonyManager.getPhoneType() > TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns an interruption filter on API 23 and later when the notification-policy flag is set,
     * otherwise the ringer mode. It returns -1 when the needed manager is missing, and
     * setRingerMode ignores that value.
     */
    public static int getRingerState(Context context) {
        int state = -1;
        if (Build.VERSION.SDK_INT >= 23 && loadNotificationPolicyFlag(context)) {
            NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (n != null) state = n.getCurrentInterruptionFilter();
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) state = audioManager.getRingerMode();
        }
        return state;
    }

    /**
     * Stores one int in AppStrings.ringerStateFile, under the same delete-then-create rules as the
     * boolean flags.
     */
    public static boolean saveAppIndex(Context context, int state) {
        boolean saved = false;
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.ringerStateFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeInt(state);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Reads the int saved by saveAppIndex, or 0 when the file is absent or unreadable; 0 is also
     * the value findMatchingAppIndex uses for no match.
     */
    public static int loadAppIndex(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.ringerStateFile));
        int state = 0;
        if (flagFile.exists()) {
            try (DataInputStream inStream = new DataInputStream(new FileInputStream(flagFile))) {
                state = inStream.readInt();
            } catch (Exception e) {

            }
        }
        return state;
    }

    /**
     * Timer-driven state machine that sets stream volumes from a profile and checks each one by
     * reading it back. Pass one runs steps 0 to 6, and pass two runs steps 10 to 16 and ends by
     * setting the ringer. Each bit of appliedMask marks one step done: 1 voice call, 2 step 1
     * (which writes nothing), 4 ring, 8 music, 16 alarm, 32 notification. 63 means all six are
     * done.
     */
    private static class VolumeRestoreTask extends TimerTask {
        private final AudioManager audioManager;

        private final ChooserItemLayout profile;

        /**
         * When false, the voice call step, step 1 and the ring step do nothing, and their bits 1,
         * 2 and 4 are preset. Only music, alarm and notification are then written.
         */
        private final boolean restoreMode;

        /**
         * Current position: 0 to 7 in pass one, 10 to 16 in pass two.
         */
        private int step;

        /**
         * Counts runs. At 50 ms per run, the restore gives up on the 41st run, about 2 seconds
         * after the first.
         */
        private int tickCount;

        /**
         * Bits of the steps confirmed so far. A pass that restarts keeps them, so a stream
         * confirmed once need not succeed again in that pass.
         */
        private int appliedMask;

        /**
         * A weak reference does not keep the context from being collected while the timer holds
         * this task. A cleared reference or a context that is not a VolumeCallback makes the
         * callback calls throw, and those exceptions are ignored.
         */
        private final WeakReference<Context> contextRef;

        /**
         * The value -1 skips the timeout callback and the final restored callback.
         */
        private final int callbackIndex;

        /**
         * The timer this task runs on; it is compared with the static timer to tell whether this
         * task still owns the shared state.
         */
        private final Timer restoreTimer;

        /**
         * Marks volume adjustment as running from the moment the task exists, before its first
         * run. startVolumeTimer creates the task while holding the class lock.
         */
        VolumeRestoreTask(Context context, ChooserItemLayout profile, boolean volumesOn, int index, Timer restoreTimer) {
            this.restoreTimer = restoreTimer;
            EarphoneAssistUtils.volumeAdjusting = true;
            this.contextRef = new WeakReference<>(context);
            this.callbackIndex = index;
            this.step = 0;
            this.profile = profile;
            this.restoreMode = volumesOn;
            this.tickCount = 0;
            if (restoreMode) {
                this.appliedMask = 0;
            } else {
                this.appliedMask = 7;
            }
            audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        }
        // Stops this restore; the shared state is cleared only while no later restore has replaced it.
        private void endRestore() {
            synchronized (EarphoneAssistUtils.class) {
                restoreTimer.cancel();
                if (timer == restoreTimer) {
                    timer = null;
                    EarphoneAssistUtils.volumeAdjusting = false;
                }
            }
        }

        @Override
        public void run() {
            // Counted before anything else, so the time limit applies even while streams keep
            // failing.
            tickCount++;
            // On the 41st run the timer stops and a timeout is reported; whatever was already
            // applied stays.
            if (tickCount>40) {
                endRestore();
                if (this.callbackIndex != -1) {
                    try {
                        ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            // Only a run that starts at step 6 reaches this check, which means the previous run
            // stopped after the notification write failed. A run that falls through case 6 moves
            // on to 7 without checking the mask.
            if (step==6 && appliedMask!=63) { // reset repeat volume restore steps
                step = 0;
            } else if (step==7) { // enable repeat volume restore steps
                step = 10;
                // Pass two starts from the mode's initial mask, so every stream must be confirmed
                // again.
                if (this.restoreMode) {
                    this.appliedMask= 0;
                } else {
                    this.appliedMask= 7;
                }
            } else if (step==16 && appliedMask!=63) { // restart the second pass
                step = 10;
                muteStreamVolume(contextRef.get(), false);
            }
            // The cases fall through so that one run applies as many streams in a row as succeed.
            // step is raised before each stream is written. When a read-back fails, the run breaks
            // with step already past that stream, and the next run starts at the following stream.
            // The failed stream is tried again only when the pass restarts.
            switch (step) {
                case 0:
                case 10:
                    step++; // step 0, 10
                    if (this.restoreMode) {
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                    this.profile.getPaddingBottom(), 0);
                            // If the value read back differs, the run ends without setting bit 1.
                            if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)!=this.profile.getPaddingBottom()) {
                                break;
                            }
                        } catch (SecurityException e) {
                            // On a SecurityException the callback hears of a timeout, but
                            // execution goes on to set the bit below. The stream then counts as
                            // done and the restore continues.
                            try {
                                ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                            } catch (Exception ignored) {
                            }
                        }
                        this.appliedMask|= 1;
                    }
                case 1:
                case 11:
                    // Step 1 writes nothing; in restore mode it only sets bit 2 so the mask can
                    // reach 63.
                    step++; // step 1, 11
                    if (this.restoreMode) {
                        this.appliedMask |= 2;
                    }
                case 2:
                case 12:
                    step++; // step 2, 12
                    if (this.restoreMode) {
                        try {
  	                        audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                    this.profile.getHeight(), 0);
  	                       if (audioManager.getStreamVolume(AudioManager.STREAM_RING)!=this.profile.getHeight()) {
                                break;
                            }
                        } catch (SecurityException e) {
                            try {
                                ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                            } catch (Exception ignored) {
                            }
                        }
                        this.appliedMask|= 4;
                    }
                case 3:
                case 13:
                    step++; // step 3, 13
                    try {
                        // Below API 23, a music value of 0 or less takes the else branch, which
                        // passes -1 as the index; the read-back still compares with the stored
                        // value.
                        if (this.profile.getWidth()>0 || Build.VERSION.SDK_INT >= 23) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    this.profile.getWidth(), 0);
                            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)!=this.profile.getWidth()) {
                                break;
                            }
                        } else {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -1, 0);
                            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)!=this.profile.getWidth()) {
                                break;
                            }
                        }
                    } catch (SecurityException e) {
                        try {
                            ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                        } catch (Exception ignored) {
                        }
                    }
                    // Set in both modes, because the music stream is written in both.
                    this.appliedMask |= 8;
                case 4:
                case 14:
                    step++; // step 4, 14
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                                this.profile.getPaddingTop(), 0);
                        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) !=
                                this.profile.getPaddingTop()) {
                            break;
                        }
                    } catch (SecurityException e) {
                        try {
                            ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                        } catch (Exception ignored) {
                        }
                    }
                    // The alarm bit, set once the alarm read-back matched or a SecurityException
                    // was reported.
                    this.appliedMask |= 16;
                case 5:
                case 15:
                    step++; // step 5, 15
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                                this.profile.getPaddingLeft(), 0);
                        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) !=
                                this.profile.getPaddingLeft()) {
                            break;
                        }
                     } catch (SecurityException e) {
                        try {
                            ((VolumeCallback) contextRef.get()).onVolumeTimeout(this.callbackIndex);
                        } catch (Exception ignored) {
                        }
                    }
                    this.appliedMask |= 32;
                    // In pass two this break stops at 16, so the ringer is set only on a later run
                    // after the check at the top has confirmed all 63 bits. In pass one step is 6
                    // here, and execution falls into case 6.
                    if (step==16) {
                        break;
                    }
                // Entered only by falling through from case 5. It moves on to 7 without checking
                // the mask, and the next run starts pass two.
                case 6:
                    step++; // step 6

                    break;
                case 16:
                    // The profile's spacing value is applied last as the ringer mode or
                    // interruption filter; setRingerMode ignores negative values.
                    setRingerMode(contextRef.get(), this.profile.getSpacing());
                    // The timer is stopped before the callback, so no further run can start while
                    // this one sleeps.
                    endRestore();
                    if (this.callbackIndex != -1) {
                        try {
                            // Waits 200 ms on the timer thread before reporting success.
                            Thread.sleep(200);
                            ((VolumeCallback) contextRef.get()).onVolumeRestored(this.callbackIndex);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The Context passed to startVolumeTimer must implement this to receive results; index is the
     * callbackIndex given there.
     */
    public interface VolumeCallback extends EventListener {
        void onVolumeTimeout(int index);

        void onVolumeRestored(int index);
    }

    /**
     * Reads the global ADB setting; a missing value counts as 0, meaning disabled.
     */
    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /**
     * Checks FLAG_DEBUGGABLE in the app's own ApplicationInfo; a lookup failure leaves the result
     * false.
     */
    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }
        return debuggable;
    }

    /**
     * Scans usage events from the past 24 hours (1000 * 3600 * 24 = 86,400,000 ms, which fits in
     * an int) and keeps the package of the last ACTIVITY_RESUMED event the iterator returns. The
     * result is an empty string when there is no manager or no such event. findMatchingAppIndex
     * skips slots with empty package names, so an empty result never matches a slot.
     */
    @SuppressLint("WrongConstant")
    private static String getLastForegroundPackage(Context context) {
        long ts = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        String packageName = "";
        if (usageStatsManager == null) {
            return packageName;
        }
        UsageEvents usageEvents = usageStatsManager.queryEvents(ts - 1000 * 3600 * 24, ts);
        UsageEvents.Event event;
        while (usageEvents.hasNextEvent()) {
            // A new Event is created for each iteration, and getNextEvent fills it in.
            event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }

    /**
     * Checks the GET_USAGE_STATS app op for this uid and package; only MODE_ALLOWED counts as
     * granted, so MODE_DEFAULT or MODE_IGNORED give false. API 29 and later use
     * unsafeCheckOpNoThrow, older releases checkOpNoThrow.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager != null) {
            int mode;
            int uid = android.os.Process.myUid();
            if (Build.VERSION.SDK_INT >= 29) {
                mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        uid, context.getPackageName());
            } else {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        uid, context.getPackageName());
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return false;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null when the app's own package cannot be found; otherwise it returns the
     * versionName of the PackageInfo.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo;
        try {
            String packageName = context.getPackageName();
            pinfo = pm.getPackageInfo(packageName, PackageManager.GET_INSTRUMENTATION);
        } catch (PackageManager.NameNotFoundException e1) {
            return null;
        }
        return pinfo.versionName;
    }

    public static boolean isNightMode(Context context) {
        return isNightUiMode(context.getResources().getConfiguration());
    }

    /**
     * On API 26 and later startForegroundService is used, which requires the started service to
     * call startForeground soon after it starts.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns the static flag without taking the class lock.
     */
    public static boolean isVolumeAdjusting() {
        return volumeAdjusting;
    }

    /**
     * Keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not night.
     */
    public static boolean isNightUiMode(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * getStreamMinVolume exists only from API 28, so callers must check the release first; the
     * stream order matches getMaxVolumes.
     */
    @TargetApi(28)
    public static ChooserItemLayout getMinVolumes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        assert audioManager != null;
        return new ChooserItemLayout(audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMinVolume(AudioManager.STREAM_RING),
                audioManager.getStreamMinVolume(AudioManager.STREAM_NOTIFICATION),
                audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM),
                audioManager.getStreamMinVolume(AudioManager.STREAM_SYSTEM),
                audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /**
     * Writes the flag that loadNotificationPolicyFlag reads, which decides how setRingerMode and
     * getRingerState treat ringer values.
     */
    public static boolean saveNotificationPolicyFlag(Context context, boolean flag) {
        boolean saved = false;
        File flagFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                context.getPackageName(), context.getResources().getString(AppStrings.notificationPolicyFlagFile));
        DataOutputStream outStream;
        try {
            if (flagFile.exists()) {
                if (!flagFile.delete()) {
                    return false;
                }
            }
            if (flagFile.createNewFile()) {
                outStream = new DataOutputStream(new FileOutputStream(flagFile));
                outStream.writeBoolean(flag);
                outStream.flush();
                outStream.close();
                saved = true;
            }
        } catch (Exception e) {

        }
        return saved;
    }

    /**
     * Returns the 1-based slot (1 to 3) of the first app whose package equals the last resumed
     * package, or 0 when none matches. Empty package names are skipped. Example: packages "", "b"
     * and "c" with "c" in the foreground give 3. The list must hold at least three entries.
     */
    public static int findMatchingAppIndex(Context context, List<AppInfo> apps) {
        String foregroundPackage = getLastForegroundPackage(context);
        int focusId = 0;
        if (!apps.get(0).getPackageName().isEmpty() && foregroundPackage.equals(apps.get(0).getPackageName())) {
            focusId =1;
        } else if (!apps.get(1).getPackageName().isEmpty() && foregroundPackage.equals(apps.get(1).getPackageName())) {
            focusId = 2;
        } else if (!apps.get(2).getPackageName().isEmpty() && foregroundPackage.equals(apps.get(2).getPackageName())) {
            focusId = 3;
        }
        return focusId;
    }

    /**
     * Shows the toast on the calling thread, which therefore needs a Looper, as the main thread
     * has; a null context is ignored.
     */
    public static void showToastById(Context context, int id) {
        if (context == null) {
            return;
        }
        showStyledToast(context, context.getResources().getString(id));
    }

    /**
     * Unlike showToastById, it has no null check, and getResources runs on the calling thread
     * before any worker thread starts.
     */
    public static void showToastResource(Context context, int id) {
        showToastAsync(context, context.getResources().getString(id));
    }

    /**
     * Starts a short-lived thread that only posts to the main looper, so this method can be called
     * from any thread.
     */
    public static void showToastAsync(Context context, String text) {
        ToastTask toastTask = new ToastTask(context);
        toastTask.setMessage(text);
        new Thread(null, toastTask, "TostThread").start();
    }

    /**
     * When both the app_name string and the primary_dark color exist, the toast shows the app name
     * on its own line above the text. The name is bold, given a solid blur of radius 1, tinted and
     * shrunk to 0.8 size; otherwise the plain text is shown. Example: app name "Ab" and text
     * "Saved" give "Ab\nSaved", with all four spans covering indexes 0 to 2, exclusive at both
     * ends.
     */
    public static void showStyledToast(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast toast;
        int appNameResId = getAppNameResId(context);
        int colorResId = getColorResId(context, "primary_dark");
        if (appNameResId != 0 && colorResId != 0) {
            String appName = context.getString(appNameResId);
            SpannableString styledText = new SpannableString(appName + "\n" + text);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID);
            MaskFilterSpan maskFilterSpan = new MaskFilterSpan(blurMaskFilter);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColorCompat(context, colorResId));
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
            styledText.setSpan(boldSpan, 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(maskFilterSpan, 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(colorSpan, 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(sizeSpan, 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toast = Toast.makeText(context, styledText, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Synchronized on the class, the same lock endRestore uses, and a null profile is ignored. Any
     * running restore is cancelled before the new timer is stored, so only one restore runs at a
     * time. The old task's endRestore no longer matches timer and cannot clear the new state. The
     * new task runs at once and then every 50 ms.
     */
    public static synchronized void startVolumeTimer(Context context, ChooserItemLayout profile, boolean volumesOn, int index) {
        if (profile == null) return;

        if (timer != null) {
            // cancel stops later runs of the old task, but a run already in progress on that
            // timer's thread still finishes.
            timer.cancel();
        }
        timer = new Timer();
        VolumeRestoreTask task = new VolumeRestoreTask(context, profile, volumesOn, index, timer);
        timer.schedule(task, 0, 50);
    }

    /**
     * Launches the stored activity by its explicit package and class name; FLAG_ACTIVITY_NEW_TASK
     * lets a context that is not an Activity start it. A failure is swallowed, and a toast is
     * shown only when retryCounter is above 4.
     */
    public static void launchActivity(Context context, AppInfo appInfo, int index, int retryCounter) {
        try {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.setClassName(appInfo.getPackageName(), appInfo.getActivityName());
            context.startActivity(i);
        } catch (Exception e) {
            if (retryCounter > 4) {
                showToastById(context, AppStrings.launchFailedText);
            }
        }

    }
    
    public static void launchActivity(Context context, AppInfo appInfo, int index) {
        // A launch without retries is its own last try: a failure is shown.
        launchActivity(context, appInfo, index, 5);
    }

    /**
     * Starts from the defaults of buildSettings and overlays the file written by saveSettings,
     * reading fields in the same order. Spacing is not stored in the file: it is set to 1 on API
     * 23 and later and 2 before. If reading fails partway, fields read so far stay and later ones
     * keep their defaults. When the file exists, API 29 and later always end with the volume
     * button disabled. Without the file the defaults are returned as they are.
     */
    public static ChooserSettings loadSettings(Context context) {
        String myPackageName = context.getApplicationInfo().packageName;
        ChooserSettings settings = buildSettings(context);
        File settingsFile = new File(Environment.getDataDirectory().getPath() + "/data/" +
                myPackageName, context.getResources().getString(AppStrings.chooserSettingsFile));
        DataInputStream inStream = null;
        if (settingsFile.exists()) {
            try {
                inStream = new DataInputStream(new FileInputStream(settingsFile));
                ChooserItemLayout layout = new ChooserItemLayout();
                layout.setWidth(inStream.readInt());
                layout.setHeight(inStream.readInt());
                layout.setPaddingLeft(inStream.readInt());
                layout.setPaddingTop(inStream.readInt());
                layout.setPaddingRight(inStream.readInt());
                layout.setPaddingBottom(inStream.readInt());
                if (Build.VERSION.SDK_INT >= 23) {
                    layout.setSpacing(1);
                } else {
                    layout.setSpacing(2);
                }
                settings.setStreamVolume(layout);
                AppInfo primaryApp = new AppInfo();
                AppInfo secondaryApp = new AppInfo();
                AppInfo extraApp = new AppInfo();
                primaryApp.setName(inStream.readUTF());
                primaryApp.setPackageName(inStream.readUTF());
                primaryApp.setActivityName(inStream.readUTF());
                secondaryApp.setName(inStream.readUTF());
                secondaryApp.setPackageName(inStream.readUTF());
                secondaryApp.setActivityName(inStream.readUTF());
                extraApp.setName(inStream.readUTF());
                extraApp.setPackageName(inStream.readUTF());
                extraApp.setActivityName(inStream.readUTF());
                settings.setApps(primaryApp, secondaryApp, extraApp);
                // Counted right after the apps are set and before the booleans, so a failure later
                // in the file still leaves a correct count.
                settings.setAppCount(countEnabledApps(settings));
                settings.setShowFooter(inStream.readBoolean());
                settings.setVolumeButtonEnabled(inStream.readBoolean());
                settings.setNotifyAreaEnabled(inStream.readBoolean());
                settings.setChangeVolumeEnabled(inStream.readBoolean());
                settings.setMusicVolumeZero(inStream.readBoolean());
                settings.setStartAppOnConnect(inStream.readBoolean());
                inStream.close();
            } catch (Exception e) {
                if (inStream != null) {
                    // Runs only if the stream had opened. After a partial read it turns
                    // change-volume on whenever the volume button is on.
                    if (settings.isVolumeButtonEnabled()) settings.setChangeVolumeEnabled(true);
                    try {
                        inStream.close();
                    } catch (IOException e1) {

                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                settings.setVolumeButtonEnabled(false);
            }
        }
        return settings;
    }

    /**
     * Sets music to half its maximum by integer division (a maximum of 15 gives 7), height and all
     * four paddings but the bottom to 2, and paddingBottom to the current voice call volume. The
     * primary slot opens this app's ActivityConfirm and the extra slot its ActivitySetting.
     * Compact mode is on when the device has telephony.
     */
    private static ChooserSettings buildSettings(Context context) {
        ChooserSettings settings = new ChooserSettings();
        ChooserItemLayout layout = EarphoneAssistUtils.getMaxVolumes(context);
        ChooserItemLayout currentVolumes = EarphoneAssistUtils.getCurrentVolumes(context);
        layout.setPaddingTop(2);
        layout.setPaddingLeft(2);
        layout.setHeight(2);
        layout.setPaddingRight(2);
        layout.setWidth(layout.getWidth()/2);
        layout.setPaddingBottom(currentVolumes.getPaddingBottom()); // keep current voice call volume
        settings.setStreamVolume(layout);
        AppInfo appInfo1 = new AppInfo();
        appInfo1.setPackageName(context.getApplicationInfo().packageName);
        appInfo1.setActivityName(context.getApplicationInfo().packageName + ".ActivityConfirm");
        settings.setPrimaryApp(appInfo1);
        AppInfo appInfo2 = new AppInfo();
        appInfo2.setPackageName(context.getApplicationInfo().packageName);
        appInfo2.setActivityName(context.getApplicationInfo().packageName + ".ActivitySetting");
        settings.setExtraApp(appInfo2);
        settings.setCompact(hasTelephony(context));
        return settings;
    }

    /**
     * Reloads the settings from disk on every call. Music drops to 0 only when mute is true and
     * the settings ask for zero music volume, so mute false changes nothing.
     */
    public static void muteStreamVolume(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        final ChooserSettings settings = loadSettings(context);
        if (settings.isMusicVolumeZero() && mute) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * A null drawable falls back to the app's default icon, which the cast requires to be a
     * BitmapDrawable. A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a
     * new ARGB_8888 bitmap at its intrinsic size, so it needs a positive intrinsic width and
     * height, because createBitmap rejects 0 or less.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable == null) { // fall back to the default icon
            return ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), AppDrawables.default_icon, context.getTheme())).getBitmap();
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Create bitmap of same size as drawable and paint the drawable on a Canvas
        Bitmap b = Bitmap.createBitmap( intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The bounds must be set before draw, or the drawable paints within whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return b;
    }

    /**
     * Delegates to getAppIcon, so an uninstalled package yields null, which drawableToBitmap turns
     * into the default icon.
     */
    public static Drawable getAppIconFor(Context context, AppInfo app) {
        return getAppIcon(context, app.getPackageName());
    }

}
