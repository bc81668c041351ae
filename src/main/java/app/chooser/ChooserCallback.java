/*
 * Callback contract for a pending permission request flag and for settings changes.
 */
package app.chooser;

public interface ChooserCallback {
  void setRequestingPermission(boolean requesting);
  void onSettingsChanged();
}
