package ui;

/** What a hosting activity does for its settings or confirm fragment. */
public interface AssistantCallback {
    /** The service was stopped from the settings screen. */
    void onServiceStopped();

    void openPrivacyPolicy();

    /** The service runs in setting mode (true) or normal mode (false). */
    void setSettingMode(boolean settingMode);

    /** A system screen or dialog that asks for an access right is open. */
    void setAwaitingPermission(boolean awaiting);

    void closeActivity();
}
