/*
 * Lets the user turn on notification-area display and, below Android Q, the volume button feature.
 * It guides the user through the system permissions each one needs before the setting is saved.
 * Toggling a switch either saves the chooser settings at once or starts a request chain: a
 * confirmation dialog, then a system settings screen opened through an activity-result launcher,
 * then a result handler that checks the permission again and either saves or shows a failure
 * dialog. The AppDialog callbacks use the dialog tag to choose the next step. appSettings holds
 * the loaded settings between these steps, and settingsListener is told both when settings change
 * and when a permission request starts or ends.
 */
package app.settings2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import ui.AppViewIds;
import app.chooser.AppInfo;
import app.chooser.ChooserSettings;
import app.chooser.ChooserCallback;
import activity.result.contract.RequestPermissionsContract;
import activity.result.contract.StartActivityContract;
import dialog.AppDialog;
import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import app.earphone.assist.EarphoneAssistUtils;

import java.util.List;
import java.util.Map;

//
// Fragment displaying permission settings
//

public class PermissionSettingsFragment extends PreferenceFragmentCompat
        implements AppDialog.ConfirmDialogListener {
    //
    // Dialog tags
    //
    private final String tagUsageAccessDialog = "UsageAccessDialog";
    /**
     * These tags name the dialogs when they are shown and serve as case labels in the dialog
     * callbacks. They are final with literal values, so Java treats them as constants that a
     * string switch accepts.
     */
    private final String tagUsageFailedDialog = "UsageFailedDialog";
    private final String tagNotifyPolicyAccessDialog =
            "NotifyPolicyAccessDialog";
    private final String tagNotifyPolicyDailedDialog =
            "NotifyPolicyDailedDialog";
    private final String tagPostNotificationsDeniedDialog =
            "PostNotificationsDeniedDialog";
    private final String tagPostNotificationsAlwaysDeniedDialog =
            "PostNotificationsAlwaysDeniedDialog";

    //
    // Result launcher
    //
    ActivityResultLauncher<Intent> usageAccessLauncher =
            registerForActivityResult(new StartActivityContract(),
                    result -> onUsageAccessResult(result));
    /**
     * All four launchers are created as field initializers, so they are registered while the
     * fragment is constructed, before it reaches CREATED, as registerForActivityResult requires.
     * Each result goes to its handler below.
     */
    ActivityResultLauncher<Intent> notifyPolicyLauncher =
            registerForActivityResult(new StartActivityContract(),
                    result -> onNotifyPolicyResult(result));
    ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new RequestPermissionsContract(),
                    result -> onPermissionResult(result));
    ActivityResultLauncher<Intent> appDetailsLauncher =
            registerForActivityResult(new StartActivityContract(),
                    result -> onAppDetailsResult(result));

    //
    // Preference
    //
    private SwitchPreferenceCompat notifySwitch = null;
    /**
     * Bound only below Android Q; on newer versions it stays null.
     */
    private SwitchPreferenceCompat volumeButtonSwitch = null;

    //
    // App settings
    //
    private ChooserSettings appSettings = null;

    //
    // App bar view IDs
    //
    private AppViewIds viewIds = null;

    //
    // Settings listener
    //
    private ChooserCallback settingsListener = null;

    //
    // Activity
    //
    private Activity activity = null;

    //
    // Navigate up
    //
    private void onNavigateUp(View view) {
        getParentFragmentManager().popBackStack();
    }

    //
    // Process usage access settings
    //
    private void onUsageAccessResult(ActivityResult result) {
        // Runs when the user comes back from the usage access screen. The result code is ignored
        // and the permission is checked again directly.
        if (!EarphoneAssistUtils.hasUsageStatsPermission(activity)) {
            showUsageFailedDialog();
            return;
        }
        // Usage access may now be granted while notification policy access (API M and up) is still
        // missing. In that case the chain goes on through requestAccess, which then shows the
        // notification policy dialog.
        boolean notifyPolicy = needsPermissionRequest();
        if  (notifyPolicy) {
            requestAccess();
            return;
        }
        // Both permissions are present, so the volume button feature and volume changing are
        // turned on together and saved. The listener is then told that the request has ended.
        appSettings.setVolumeButtonEnabled(true);
        appSettings.setChangeVolumeEnabled(true);
        EarphoneAssistUtils.saveSettings(activity, appSettings);
        if (settingsListener != null) {
            settingsListener.onSettingsChanged();
            settingsListener.setRequestingPermission(false);
        }
    }

    //
    // Process notifications permission results
    //
    private void onPermissionResult(
            Map<String, Boolean> request) {
        // The map holds one entry per requested permission. Only POST_NOTIFICATIONS is requested
        // here, and the grant is checked again instead of being read from the map.
        if (request.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
            if (EarphoneAssistUtils.hasNotificationPermission(activity)) {
                appSettings.setNotifyAreaEnabled(true);
                EarphoneAssistUtils.saveSettings(activity, appSettings);
                if (settingsListener != null) {
                    settingsListener.onSettingsChanged();
                }
            } else {
                // After a denial, a true rationale result means the system will still prompt next
                // time, so a plain explanation dialog is shown. False after a denial means further
                // prompts are suppressed, so the dialog offers the app details settings screen
                // instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    showPostNotificationsDeniedDialog();
                } else {
                    showPostNotificationsAlwaysDeniedDialog();
                }
            }
        }
    }

    //
    // Check necessity to access usage stats
    //
    private boolean needsPermissionRequest() {
        // True when any permission the volume button feature needs is missing. Usage access is
        // checked first; on API M and up a false result from requestNotificationPolicy also counts
        // as missing, and below M only usage access matters.
        if (!EarphoneAssistUtils.hasUsageStatsPermission(activity)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !EarphoneAssistUtils.requestNotificationPolicy(activity);
        } else {
            return false;
        }
    }

    //
    // PolicyChangeListener (Preference listener)
    //
    private class PolicyChangeListener
            implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            // The pref is compared with both fields in turn, so one listener serves both switches.
            // Each branch updates appSettings, and the shared tail saves it.
            if (pref.equals(notifySwitch)) {
                //
                // Notification area switch
                //
                boolean enable = Boolean.parseBoolean(newValue.toString());
                // Turning the switch on without the permission starts the system request and
                // returns before saving; onPermissionResult saves the setting if the permission is
                // granted. Returning true lets the switch show as on in the meantime.
                if (enable &&
                        !EarphoneAssistUtils.hasNotificationPermission(activity)) {
                    //
                    // Prompt user to grant POST_NOTIFICATIONS permission
                    //
                    requestPostNotificationsPermission();
                    return true;
                }
                //
                // else: Permission already granted or switch turned off
                //
                appSettings.setNotifyAreaEnabled(enable);
            }
            if (pref.equals(volumeButtonSwitch)) {
                //
                // Volume button switch
                //
                boolean enable = Boolean.parseBoolean(newValue.toString());
                // If a permission is missing, requestAccess shows a dialog and returns before
                // saving. The result handlers or onDialogNegative later either save the setting or
                // uncheck the switch.
                if (enable && needsPermissionRequest()) {
                    //
                    // A permission dialog is displayed
                    // App settings currently unchanged
                    //
                    requestAccess();
                    //
                    // User callback via dialog
                    //
                    return true;
                } else {
                    //
                    // No permission prompt needed
                    //
                    appSettings.setVolumeButtonEnabled(enable);
                    // Enabling the volume button also forces volume changing on. Turning it off
                    // leaves the volume change flag as it was.
                    if (appSettings.isVolumeButtonEnabled()) {
                        appSettings.setChangeVolumeEnabled(true);
                    }
                }
            }
            //
            // Save app settings and notify listener
            //
            EarphoneAssistUtils.saveSettings(activity, appSettings);
            if (settingsListener != null) {
                settingsListener.onSettingsChanged();
            }
            return true;
        }
    }

    //
    // Set up preference listeners
    //
    private void setupPreferenceListeners() {
        PolicyChangeListener listener = new PolicyChangeListener();
        notifySwitch.setOnPreferenceChangeListener(listener);
        // The volume button switch is only bound below Android Q, matching bindPreferences, so
        // only there does it get the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            volumeButtonSwitch.setOnPreferenceChangeListener(listener);
        }
    }

    //
    // Notification policy access result
    //
    private void onNotifyPolicyResult(ActivityResult result) {
        // When the user comes back from the notification policy screen, a false result means
        // access is still not there, so the failure dialog is shown. Otherwise the feature is
        // enabled, saved, and the request ends.
        if (!EarphoneAssistUtils.requestNotificationPolicy(activity)) {
            showNotifyPolicyDailedDialog();
        } else {
            appSettings.setVolumeButtonEnabled(true);
            appSettings.setChangeVolumeEnabled(true);
            EarphoneAssistUtils.saveSettings(activity, appSettings);
            if (settingsListener != null) {
                settingsListener.onSettingsChanged();
                settingsListener.setRequestingPermission(false);
            }
        }
    }

    //
    // Bind preferences
    //
    private void bindPreferences() {
        // Keys must match the permissionSettings XML; findPreference returns null for a key that
        // is not in it.
        notifySwitch = findPreference("AppSwitchNotifyArea");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            volumeButtonSwitch = findPreference("AppSwitchVolumeButton");
        }
    }

    //
    // Handle result of call to get more permissions
    //
    private void onAppDetailsResult(ActivityResult result) {
        // The app details screen reports no grant state, so this handler only ends the request
        // that onDialogPositive started.
        if (settingsListener != null) {
            settingsListener.setRequestingPermission(false);
        }
    }

    //
    // Update current state
    //
    private void updatePreferenceStates() {
        // Reloads settings from storage each time the view is created, so appSettings is current
        // before any listener or result handler uses it.
        appSettings = EarphoneAssistUtils.loadSettings(activity);
        List<AppInfo> appList = appSettings.getAppList();
        // Whether the first app entry has a name decides whether the switches can be used: an
        // empty name disables them, but their checked state is still shown.
        if (appList.get(0).getName().isEmpty()) {
            notifySwitch.setEnabled(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                volumeButtonSwitch.setEnabled(false);
            }
        } else {
            notifySwitch.setEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                volumeButtonSwitch.setEnabled(true);
            }
        }
        notifySwitch.setChecked(appSettings.isNotifyAreaEnabled());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            volumeButtonSwitch.setChecked(appSettings.isVolumeButtonEnabled());
        }
    }

    //
    // Handle usage access toggle
    //
    private void requestAccess() {
        // Marks a request as in progress before any dialog appears. The flag is cleared later on
        // the dialog and result paths, or at the end here when nothing is missing.
        if (settingsListener != null) {
            settingsListener.setRequestingPermission(true);
        }
        // Usage access is asked for first, and notification policy access is only checked once
        // usage access is granted, so each call shows at most one dialog.
        if (!EarphoneAssistUtils.hasUsageStatsPermission(activity)) {
            showUsageAccessDialog();
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!EarphoneAssistUtils.requestNotificationPolicy(activity)) {
                    showNotifyPolicyAccessDialog();
                    return;
                }
            }
        }
        // Both permissions are already present, so no dialog is shown and the request ends at
        // once.
        if (settingsListener != null) {
            settingsListener.setRequestingPermission(false);
        }
    }

    private void requestPostNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so on older
        // versions nothing is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
    }

    //
    // Display dialog regarding volume button toggle
    //
    private void showNotifyPolicyAccessDialog() {
        // Every dialog takes its icon and title from viewIds. Only the buttons whose keys are put
        // in the bundle are supplied, and setCancelable(false) means the dialog is closed through
        // its buttons rather than by back or outside taps.
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title", getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.notifyPolicyAccessMessage));
        bundle.putString("positive",
                getString(AppStrings.openSettings));
        bundle.putString("negative",
                getString(AppStrings.cancel));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagNotifyPolicyAccessDialog);
    }

    /**
     * Has only a positive Close button. onDialogPositive handles it by unchecking the volume
     * switch and ending the request.
     */
    private void showNotifyPolicyDailedDialog() {
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title", getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.notifyPolicyFailedMessage));
        bundle.putString("positive",
                getString(AppStrings.close));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagNotifyPolicyDailedDialog);
    }

    //
    // Display post notifications denied dialog
    //
    private void showPostNotificationsDeniedDialog() {
        // Has only a negative Close button, which onDialogNegative handles by unchecking the
        // notification switch.
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title",
                getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.postNotificationsDeniedMessage));
        bundle.putString("negative",
                getString(AppStrings.close));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagPostNotificationsDeniedDialog);
    }

    /**
     * The positive button leads to the app's details settings screen, where the permission can
     * still be granted. Both buttons uncheck the notification switch.
     */
    private void showPostNotificationsAlwaysDeniedDialog() {
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title",
                getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.postNotificationsAlwaysDeniedMessage));
        bundle.putString("positive",
                getResources().getString(AppStrings.openSettings));
        bundle.putString("negative",
                getString(AppStrings.close));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagPostNotificationsAlwaysDeniedDialog);
    }

    //
    // Display usage access dialog
    //
    private void showUsageAccessDialog() {
        // The positive button opens the usage access settings through usageAccessLauncher; the
        // negative one unchecks the volume switch.
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title",
                getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.usageAccessMessage));
        bundle.putString("positive",
                getString(AppStrings.openSettings));
        bundle.putString("negative",
                getString(AppStrings.cancel));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagUsageAccessDialog);
    }

    //
    // Display usage failed dialog
    //
    private void showUsageFailedDialog() {
        // Shown when usage access is still missing after the settings screen. Its Close button
        // unchecks the volume switch and ends the request.
        Bundle bundle = new Bundle();
        AppDialog dialog = new AppDialog();
        bundle.putInt("IconRid", viewIds.getIconResId());
        bundle.putString("title", getString(viewIds.getTitleResId()));
        bundle.putString("message",
                getString(AppStrings.usageFailedMessage));
        bundle.putString("positive",
                getString(AppStrings.close));
        bundle.putBoolean("show_again", false);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tagUsageFailedDialog);
    }

    //
    // Initialize fragment (setup permission activity result launchers)
    //
    public PermissionSettingsFragment() {
        // The launcher field initializers run as part of this constructor, so all four are
        // registered here.
        super();
    }

    //
    // Update user callback reference
    //
    public void setSettingsListener(ChooserCallback listener) {
        // The listener may stay null; each use in this class checks it first.
        settingsListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the view IDs across recreation under the same key that onCreatePreferences reads
        // from the arguments.
        outState.putParcelable("AppViewIds", viewIds);
    }

    //
    // Post-configuration
    //
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        // Set root view color
        //
        view.setBackgroundColor(getResources().getColor(AppColors.background));
        //
        // Set navigation
        //
        ViewParent viewParent = view.getParent();
        // Goes two levels up to the RelativeLayout host to find the toolbar by its passed-in ID.
        // Each null check skips the toolbar setup instead of going on.
        if (viewParent != null) {
            RelativeLayout relativeLayout =
                    (RelativeLayout) viewParent.getParent();
            if (relativeLayout != null) {
                Toolbar toolbar = relativeLayout.findViewById(
                        viewIds.getToolbarId());
                if (toolbar != null) {
                    toolbar.setNavigationIcon(AppDrawables.backArrow);
                    toolbar.setTitle(AppStrings.permissionSettingsTitle);
                    toolbar.setNavigationOnClickListener(
                            navView -> onNavigateUp(navView));
                }
            }
        }
        // Cached before updatePreferenceStates, which loads the settings with it as the context.
        activity = getActivity();
        updatePreferenceStates();
        if (savedInstanceState != null) {
            AppViewIds ids =
                    savedInstanceState.getParcelable("AppViewIds");
            if (ids != null) {
                viewIds = ids;
            }
        }
    }

    //
    // Callback on negative dialog button
    //
    @Override
    public void onDialogNegative(String tag, boolean again) {
        // Notification dialogs only uncheck their switch and return, because no request flag was
        // set for them. The access dialogs uncheck the volume switch and break out so the request
        // flag is cleared.
        switch (tag) {
            case tagPostNotificationsDeniedDialog:
            case tagPostNotificationsAlwaysDeniedDialog:
                notifySwitch.setChecked(false);
                return;
            case tagUsageAccessDialog:
            case tagNotifyPolicyAccessDialog:
                volumeButtonSwitch.setChecked(false);
                break;
            default:
                break;
        }
        if (settingsListener != null) {
            settingsListener.setRequestingPermission(false);
        }
    }

    //
    // Callback on pre-configuration
    //
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(AppXml.permissionSettings);
        Bundle bundle = getArguments();
        assert bundle != null;
        viewIds = bundle.getParcelable("AppViewIds");
        bindPreferences();
        setupPreferenceListeners();
    }

    //
    // Callback on positive dialog button
    //
    @Override
    public void onDialogPositive(String tag, boolean again) {
        // Each case either picks an intent and its launcher and breaks to the shared launch at the
        // end, or returns without launching anything.
        Intent intent;
        ActivityResultLauncher<Intent> launcher;
        switch (tag) {
            // Unchecks the switch right away because the grant is not known until later. The
            // details screen is opened with a "package:" URI built from the activity's package
            // name.
            case tagPostNotificationsAlwaysDeniedDialog:
                notifySwitch.setChecked(false);
                if (getActivity() == null) {
                    return;
                }
                if (settingsListener != null) {
                    settingsListener.setRequestingPermission(true);
                }
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" +
                        getActivity().getPackageName()));
                launcher = appDetailsLauncher;
                break;
            case tagUsageAccessDialog:
                intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                launcher = usageAccessLauncher;
                break;
            case tagNotifyPolicyAccessDialog:
                // The notification policy access settings action only exists from API M, so older
                // versions launch nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                launcher = notifyPolicyLauncher;
                break;
            case tagNotifyPolicyDailedDialog:
            case tagUsageFailedDialog:
                // Failure dialogs uncheck the volume switch and end the request. With no break,
                // they then fall through to the return below, as the denied dialog does.
                volumeButtonSwitch.setChecked(false);
                if (settingsListener != null) {
                    settingsListener.setRequestingPermission(false);
                }
            case tagPostNotificationsDeniedDialog:
                //
                // No-op
                //
            default:
                return;
        }
        launcher.launch(intent);
    }
}
