/*
 * Parcelable row model for the chooser, holding an optional thumbnail, the app's identity and a
 * selected flag. The app's three strings are written inline rather than as a nested AppInfo
 * parcel.
 */
package app.chooser;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ChooserItem implements Parcelable {
  private Bitmap thumbnail = null;
  private AppInfo appInfo = null;
  private boolean selected = false;

  public ChooserItem() {
  }

  /**
   * Reads fields in writeToParcel's order. A fresh AppInfo is always created, so a received item
   * never has a null appInfo.
   */
  private ChooserItem(Parcel in) {
    thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
    appInfo = new AppInfo();
    appInfo.setName(in.readString());
    appInfo.setPackageName(in.readString());
    appInfo.setActivityName(in.readString());
    selected = in.readInt() != 0;
  }

  public AppInfo getAppInfo() {
    return this.appInfo;
  }

  public void setThumbnail(Bitmap bitmap) {
    this.thumbnail = bitmap;
  }

  public void setAppInfo(AppInfo appInfo) {
    this.appInfo = appInfo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public Bitmap getThumbnail() {
    return this.thumbnail;
  }

  public boolean isSelected() {
    return this.selected;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null thumbnail is allowed and is read back as null. appInfo must be set before writing,
    // because its getters are called directly.
    dest.writeParcelable(thumbnail, flags);
    dest.writeString(appInfo.getName());
    dest.writeString(appInfo.getPackageName());
    dest.writeString(appInfo.getActivityName());
    dest.writeInt(selected ? 1 : 0);
  }

  public static final Creator<ChooserItem> CREATOR =
      new Creator<ChooserItem>() {
        @Override
        public ChooserItem createFromParcel(Parcel in) {
          return new ChooserItem(in);
        }

        @Override
        public ChooserItem[] newArray(int size) {
          return new ChooserItem[size];
        }
      };
}
