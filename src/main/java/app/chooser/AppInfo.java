/*
 * Parcelable record of an app's display name, package name and activity name, written to and read
 * from a parcel as three strings in that order.
 */
package app.chooser;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
  private String name, packageName, activityName;

  /**
   * Starts with empty strings rather than nulls, so the getters return non-null values until a
   * setter stores null.
   */
  public AppInfo() {
    this.name = "";
    this.packageName = "";
    this.activityName = "";
  }

  /**
   * The read order must mirror writeToParcel exactly; reordering either side swaps the fields on
   * the receiving end.
   */
  private AppInfo(Parcel in) {
    name = in.readString();
    packageName = in.readString();
    activityName = in.readString();
  }

  public AppInfo(String name, String packageName, String activityName) {
    this.name = name;
    this.packageName = packageName;
    this.activityName = activityName;
  }

  public String getActivityName() {
    return this.activityName;
  }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    dest.writeString(this.packageName);
    dest.writeString(this.activityName);
  }

  /**
   * Rebuilds instances through the private parcel constructor; newArray only allocates empty
   * slots.
   */
  public static final Creator<AppInfo> CREATOR =
      new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
          return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
          return new AppInfo[size];
        }
      };
}
