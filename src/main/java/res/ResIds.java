/*
 * The constants give R.id values the names the code uses. Most names follow the resource name, but
 * a few differ, so a search by the constant's name will not find the layout id.
 */
package res;

import com.lannodor.EarphoneAssistant.R;

/** The R ids of the app's id resources, by the names the code uses. */
public final class ResIds {
    /**
     * These are three app buttons, numbered 1 to 3 like startupApp1 to startupApp3 in
     * AppDrawables.
     */
    public static final int appButton1 = R.id.app_button1;
    public static final int appButton2 = R.id.app_button2;
    public static final int appButton3 = R.id.app_button3;
    /**
     * The name differs from the resource name: this one points to app_buttons.
     */
    public static final int appButtonsContainer = R.id.app_buttons;
    public static final int appIcon = R.id.app_icon;
    public static final int appName = R.id.app_name;
    public static final int appRadio = R.id.app_radio;
    public static final int checkPreview = R.id.check_preview;
    public static final int buttonPrimaryApp = R.id.button_primary_app;
    public static final int buttonSecondaryApp = R.id.button_secondary_app;
    public static final int buttonVolume = R.id.button_volume;
    /**
     * The name differs from the resource name: the fragment container is the frame_content id.
     */
    public static final int fragmentContainer = R.id.frame_content;
    public static final int imageIcon = R.id.image_icon;
    public static final int imageRing = R.id.image_ring;
    public static final int rowPreview = R.id.row_preview;
    public static final int appList = R.id.app_list;
    /**
     * Four seek bars, one each for the alarm, music, ring and call ids.
     */
    public static final int seekAlarm = R.id.seek_alarm;
    public static final int seekMusic = R.id.seek_music;
    public static final int seekRing = R.id.seek_ring;
    public static final int seekCall = R.id.seek_call;
    public static final int textCall = R.id.text_call;
    public static final int rowCall = R.id.row_call;
    public static final int textRing = R.id.text_ring;
    public static final int textSubtitle = R.id.text_subtitle;
    public static final int textTitle = R.id.text_title;
}
