package consent;

/** Told, once and on the main thread, when the splash's ad wait is over. */
public interface LoadingCallback {

    void onSettingsRequested();
}
