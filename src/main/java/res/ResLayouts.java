package res;

import com.lannodor.EarphoneAssistant.R;

/** The R ids of the app's layout resources, by the names the code uses. */
public final class ResLayouts {
    public static final int activationalert = R.layout.activationalert;
    public static final int appListItem = R.layout.app_list_item;
    public static final int dialogSelectApp = R.layout.dialog_select_app;
    public static final int dialogVolume = R.layout.dialog_volume;
    public static final int notificationExpanded = R.layout.notification_expanded;
    public static final int notificationFullScreen = R.layout.notification_full_screen;
    public static final int notificationNormal = R.layout.notification_normal;
}
