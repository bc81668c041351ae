/*
 * Parcelable bundle of chooser settings: three ordered app slots, a primary app, an extra app, a
 * layout value, several on-off options and an app count. setAppList and getAppList move the three
 * slots to and from a list. writeToParcel and the private parcel constructor must keep one shared
 * field order. appCount is stored on its own and is not kept in step with the slots.
 */
package app.chooser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChooserSettings implements Parcelable {
  /**
   * The four main app slots start as empty AppInfo objects, so their getters return non-null
   * values until a setter stores null.
   */
  private AppInfo firstApp = new AppInfo();
  private AppInfo secondApp = new AppInfo();
  private AppInfo thirdApp = new AppInfo();
  private AppInfo primaryApp = new AppInfo();
  /**
   * Unlike the other slots, extraApp starts null, and it is written and read back as null until
   * setExtraApp is called.
   */
  private AppInfo extraApp;
  private ChooserItemLayout streamVolume = new ChooserItemLayout();
  private boolean startAppOnConnect = false;
  private boolean showFooter = false;
  private boolean notifyAreaEnabled = false;
  private boolean volumeButtonEnabled = false;
  /**
   * changeVolumeEnabled and musicVolumeZero default to true, while the other flags default to
   * false.
   */
  private boolean changeVolumeEnabled = true;
  private boolean compact = false;
  private boolean musicVolumeZero = true;
  private int appCount = 0;

  public ChooserSettings() {}

  /**
   * Reads the six parcelables, the seven flag bytes and the count in writeToParcel's order, so any
   * change there must be mirrored here.
   */
  private ChooserSettings(Parcel in) {
    firstApp = in.readParcelable(AppInfo.class.getClassLoader());
    secondApp = in.readParcelable(AppInfo.class.getClassLoader());
    thirdApp = in.readParcelable(AppInfo.class.getClassLoader());
    primaryApp = in.readParcelable(AppInfo.class.getClassLoader());
    extraApp = in.readParcelable(AppInfo.class.getClassLoader());
    streamVolume = in.readParcelable(ChooserItemLayout.class.getClassLoader());
    startAppOnConnect = in.readByte() != 0;
    showFooter = in.readByte() != 0;
    notifyAreaEnabled = in.readByte() != 0;
    volumeButtonEnabled = in.readByte() != 0;
    changeVolumeEnabled = in.readByte() != 0;
    compact = in.readByte() != 0;
    musicVolumeZero = in.readByte() != 0;
    appCount = in.readInt();
  }

  public int getAppCount() {
    return appCount;
  }

  public void setAppCount(int appCount) {
    this.appCount = appCount;
  }

  public void setPrimaryApp(AppInfo info) {
    primaryApp = info;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Sets the three ordered slots directly, with no check for null.
   */
  public void setApps(AppInfo first, AppInfo second, AppInfo third) {
    this.firstApp = first;
    this.secondApp = second;
    this.thirdApp = third;
  }

  public void setStreamVolume(ChooserItemLayout streamVolume) {
    this.streamVolume = streamVolume;
  }

  /**
   * Takes only the first three entries and ignores any beyond them. A null list, or one with fewer
   * than three entries, raises a RuntimeException, and the slots filled before the failure keep
   * their new values.
   */
  public void setAppList(List<AppInfo> appList) {
    try {
      this.firstApp = appList.get(0);
      this.secondApp = appList.get(1);
      this.thirdApp = appList.get(2);
    } catch (Exception e) {
      throw new RuntimeException("AppInfoの配列数が不足しています。");
    }
  }

  public void setChangeVolumeEnabled(boolean changeVolumeEnabled) {
    this.changeVolumeEnabled = changeVolumeEnabled;
  }

  /**
   * Returns a new list on each call, but the list holds the same AppInfo objects, so editing an
   * element changes these settings.
   */
  public List<AppInfo> getAppList() {
    List<AppInfo> appList = new ArrayList<>();
    appList.add(firstApp);
    appList.add(secondApp);
    appList.add(thirdApp);
    return appList;
  }

  public void setExtraApp(AppInfo info) {
    extraApp = info;
  }

  public void setMusicVolumeZero(boolean musicVolumeZero) {
    this.musicVolumeZero = musicVolumeZero;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public boolean isChangeVolumeEnabled() {
    return changeVolumeEnabled;
  }

  public AppInfo getPrimaryApp() {
    return primaryApp;
  }

  public void setStartAppOnConnect(boolean startAppOnConnect) {
    this.startAppOnConnect = startAppOnConnect;
  }

  public void setShowFooter(boolean showFooter) {
    this.showFooter = showFooter;
  }

  public boolean isMusicVolumeZero() {
    return musicVolumeZero;
  }

  public void setNotifyAreaEnabled(boolean notifyAreaEnabled) {
    this.notifyAreaEnabled = notifyAreaEnabled;
  }

  public boolean isCompact() {
    return compact;
  }

  public AppInfo getExtraApp() {
    return extraApp;
  }

  public void setVolumeButtonEnabled(boolean volumeButtonEnabled) {
    this.volumeButtonEnabled = volumeButtonEnabled;
  }

  public boolean isStartAppOnConnect() {
    return startAppOnConnect;
  }

  public boolean isShowFooter() {
    return showFooter;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(firstApp, flags);
    dest.writeParcelable(secondApp, flags);
    dest.writeParcelable(thirdApp, flags);
    dest.writeParcelable(primaryApp, flags);
    dest.writeParcelable(extraApp, flags);
    dest.writeParcelable(streamVolume, flags);
    // Each boolean becomes one byte, 1 for true and 0 for false, and any nonzero byte is read back
    // as true.
    dest.writeByte((byte) (startAppOnConnect ? 1 : 0));
    dest.writeByte((byte) (showFooter ? 1 : 0));
    dest.writeByte((byte) (notifyAreaEnabled ? 1 : 0));
    dest.writeByte((byte) (volumeButtonEnabled ? 1 : 0));
    dest.writeByte((byte) (changeVolumeEnabled ? 1 : 0));
    dest.writeByte((byte) (compact ? 1 : 0));
    dest.writeByte((byte) (musicVolumeZero ? 1 : 0));
    dest.writeInt(appCount);
  }

  public static final Creator<ChooserSettings> CREATOR =
      new Creator<ChooserSettings>() {
        @Override
        public ChooserSettings createFromParcel(Parcel in) {
          return new ChooserSettings(in);
        }

        @Override
        public ChooserSettings[] newArray(int size) {
          return new ChooserSettings[size];
        }
      };

  public ChooserItemLayout getStreamVolume() {
    return streamVolume;
  }

  public boolean isNotifyAreaEnabled() {
    return notifyAreaEnabled;
  }

  public boolean isVolumeButtonEnabled() {
    return volumeButtonEnabled;
  }
}
