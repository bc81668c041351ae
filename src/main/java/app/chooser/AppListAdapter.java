/*
 * List adapter that shows each chooser item as a row with its icon, its app name and a radio
 * button that reflects the item's selection flag. Row views are reused through a holder kept in
 * the view tag.
 */
package app.chooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import res.AppDrawables;
import res.ResIds;
import res.ResLayouts;

public class AppListAdapter extends ArrayAdapter<ChooserItem> {

  private final List<ChooserItem> items;

  public AppListAdapter(Context context, int resId, List<ChooserItem> objects) {
    super(context, resId, objects);
    // Keeps the caller's list itself, so getItem reads this same list and sees the caller's later
    // changes.
    this.items = objects;
  }

  @Override
  public ChooserItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A fresh row is inflated and its three child views are looked up once; recycled rows get them
    // back from the tag.
    if (convertView == null) {
      convertView = View.inflate(getContext(), ResLayouts.appListItem, null);
      holder = new ViewHolder();
      holder.icon = (ImageView) convertView.findViewById(ResIds.appIcon);
      holder.title = (TextView) convertView.findViewById(ResIds.appName);
      holder.radio = (RadioButton) convertView.findViewById(ResIds.appRadio);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    ChooserItem item = getItem(position);
    if (item != null) {
      // A null thumbnail shows the default app icon instead, so a recycled row never keeps the
      // previous item's bitmap.
      if (item.getThumbnail() != null) {
        holder.icon.setImageBitmap(item.getThumbnail());
      } else {
        holder.icon.setImageResource(AppDrawables.defaultAppIcon);
      }
      holder.title.setText(item.getAppInfo().getName());
      holder.radio.setChecked(item.isSelected());
    }
    return convertView;
  }

  private static class ViewHolder {
    ImageView icon;
    TextView title;
    RadioButton radio;
  }
}
