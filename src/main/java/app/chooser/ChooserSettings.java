package app.chooser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChooserSettings implements Parcelable {
  private AppInfo firstApp = new AppInfo();
  private AppInfo secondApp = new AppInfo();
  private AppInfo thirdApp = new AppInfo();
  private AppInfo primaryApp = new AppInfo();
  private AppInfo extraApp;
  private ChooserItemLayout layout = new ChooserItemLayout();
  private boolean showHeader = false;
  private boolean showFooter = false;
  private boolean showDivider = false;
  private boolean showIcons = false;
  private boolean enabled = true;
  private boolean compact = false;
  private boolean expanded = true;
  private int columns = 0;

  public ChooserSettings() {}

  private ChooserSettings(Parcel in) {
    firstApp = in.readParcelable(AppInfo.class.getClassLoader());
    secondApp = in.readParcelable(AppInfo.class.getClassLoader());
    thirdApp = in.readParcelable(AppInfo.class.getClassLoader());
    primaryApp = in.readParcelable(AppInfo.class.getClassLoader());
    extraApp = in.readParcelable(AppInfo.class.getClassLoader());
    layout = in.readParcelable(ChooserItemLayout.class.getClassLoader());
    showHeader = in.readByte() != 0;
    showFooter = in.readByte() != 0;
    showDivider = in.readByte() != 0;
    showIcons = in.readByte() != 0;
    enabled = in.readByte() != 0;
    compact = in.readByte() != 0;
    expanded = in.readByte() != 0;
    columns = in.readInt();
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public void setPrimaryApp(AppInfo info) {
    primaryApp = info;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void setApps(AppInfo first, AppInfo second, AppInfo third) {
    this.firstApp = first;
    this.secondApp = second;
    this.thirdApp = third;
  }

  public void setLayout(ChooserItemLayout layout) {
    this.layout = layout;
  }

  public void setAppList(List<AppInfo> appList) {
    try {
      this.firstApp = appList.get(0);
      this.secondApp = appList.get(1);
      this.thirdApp = appList.get(2);
    } catch (Exception e) {
      throw new RuntimeException("AppInfoの配列数が不足しています。");
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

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

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public AppInfo getPrimaryApp() {
    return primaryApp;
  }

  public void setShowHeader(boolean showHeader) {
    this.showHeader = showHeader;
  }

  public void setShowFooter(boolean showFooter) {
    this.showFooter = showFooter;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setShowDivider(boolean showDivider) {
    this.showDivider = showDivider;
  }

  public boolean isCompact() {
    return compact;
  }

  public AppInfo getExtraApp() {
    return extraApp;
  }

  public void setShowIcons(boolean showIcons) {
    this.showIcons = showIcons;
  }

  public boolean isShowHeader() {
    return showHeader;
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
    dest.writeParcelable(layout, flags);
    dest.writeByte((byte) (showHeader ? 1 : 0));
    dest.writeByte((byte) (showFooter ? 1 : 0));
    dest.writeByte((byte) (showDivider ? 1 : 0));
    dest.writeByte((byte) (showIcons ? 1 : 0));
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeByte((byte) (compact ? 1 : 0));
    dest.writeByte((byte) (expanded ? 1 : 0));
    dest.writeInt(columns);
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

  public ChooserItemLayout getLayout() {
    return layout;
  }

  public boolean isShowDivider() {
    return showDivider;
  }

  public boolean isShowIcons() {
    return showIcons;
  }
}
