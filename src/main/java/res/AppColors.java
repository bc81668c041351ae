package res;

import com.lannodor.EarphoneAssistant.R;

/** The R ids of the app's color resources, by the names the code uses. */
public final class AppColors {
    public static final int background = R.color.background;
    public static final int navigationBarColor = R.color.navigation_bar;
    public static final int navigationBarDividerColor = R.color.navigation_bar_divider;
    public static final int notificationColor = R.color.notification;
}
