/*
 * Carries four resource ids between components through a Parcel: callers fill it with the setters,
 * and writeToParcel and the private Parcel constructor move the ids as four ints in one fixed
 * order.
 */
package ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The resource ids a screen shows in its app bar and dialogs: the app icon, the app name (the
 * title), the copyright line (the summary) and the toolbar's view id.
 */
public class AppViewIds implements Parcelable {
    /**
     * All four ids stay 0 until set, and the getters hand back whatever is stored, 0 included.
     */
    private int iconId;
    private int appNameId;
    private int copyrightId;
    private int toolbarId;

    public AppViewIds() {
    }

    private AppViewIds(Parcel in) {
        iconId = in.readInt();
        appNameId = in.readInt();
        copyrightId = in.readInt();
        toolbarId = in.readInt();
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setAppNameId(int appNameId) {
        this.appNameId = appNameId;
    }

    public void setCopyrightId(int copyrightId) {
        this.copyrightId = copyrightId;
    }

    public void setToolbarId(int toolbarId) {
        this.toolbarId = toolbarId;
    }

    public int getIconResId() {
        return iconId;
    }

    public int getTitleResId() {
        return appNameId;
    }

    public int getSummaryRid() {
        return copyrightId;
    }

    public int getToolbarId() {
        return toolbarId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconId);
        dest.writeInt(appNameId);
        dest.writeInt(copyrightId);
        dest.writeInt(toolbarId);
    }

    /**
     * Lets Android rebuild the object from a Parcel through the private constructor.
     */
    public static final Creator<AppViewIds> CREATOR = new Creator<AppViewIds>() {
        @Override
        public AppViewIds createFromParcel(Parcel in) {
            return new AppViewIds(in);
        }

        @Override
        public AppViewIds[] newArray(int size) {
            return new AppViewIds[size];
        }
    };
}
