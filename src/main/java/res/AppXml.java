package res;

import com.lannodor.EarphoneAssistant.R;

/** The R ids of the app's xml resources, by the names the code uses. */
public final class AppXml {
    public static final int dialogSettings = R.xml.dialog_settings;
    public static final int permissionSettings = R.xml.permission_settings;
    public static final int preferences = R.xml.preferences;
    public static final int startupPreferences = R.xml.startup_preferences;
    public static final int versionInfo = R.xml.version_info;
    public static final int volumePreferences = R.xml.volume_preferences;
}
