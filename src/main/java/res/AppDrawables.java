/*
 * The constants give R ids the names the rest of the code uses. Some names share a resource, so
 * changing one R reference may leave its aliases pointing elsewhere.
 */
package res;

import com.lannodor.EarphoneAssistant.R;

/** The R ids of the app's drawable resources, by the names the code uses. */
public final class AppDrawables {
    public static final int appButtonEmpty = R.drawable.app_button_empty;
    public static final int dialogBackground = R.drawable.dialog_background;
    /**
     * backArrow, navigationBack and navigationIcon all resolve to the same back_arrow drawable.
     */
    public static final int backArrow = R.drawable.back_arrow;
    public static final int navigationBack = R.drawable.back_arrow;
    public static final int navigationIcon = R.drawable.back_arrow;
    public static final int betelgeuse = R.drawable.betelgeuse;
    public static final int notificationVolumeIcon = R.drawable.ic_notification_volume;
    /**
     * defaultAppIcon and default_icon are two names for one drawable.
     */
    public static final int defaultAppIcon = R.drawable.default_icon;
    public static final int default_icon = R.drawable.default_icon;
    public static final int iconCancel = R.drawable.icon_cancel;
    public static final int iconConnect = R.drawable.icon_connect;
    public static final int iconStartApp = R.drawable.icon_start_app;
    public static final int iconWait = R.drawable.icon_wait;
    /**
     * This is the only constant here that points to a mipmap rather than a drawable.
     */
    public static final int launcherIcon = R.mipmap.ic_launcher;
    public static final int startupApp1 = R.drawable.startup_app1;
    public static final int startupApp2 = R.drawable.startup_app2;
    public static final int startupApp3 = R.drawable.startup_app3;
}
