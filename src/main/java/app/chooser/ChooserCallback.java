package app.chooser;

public interface ChooserCallback {
  void onSelectionChanged(boolean enabled);
  void onDismiss();
}
