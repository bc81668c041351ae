/*
 * Shows a preference screen where the user turns a background earphone assistant service on and
 * off and opens sub-screens for its settings. onCreatePreferences inflates the XML and wires the
 * listeners. onViewCreated loads the stored settings, may close the activity, and listens for the
 * service's stop broadcast. Turning the switch on first checks usage-stats and notification-policy
 * access, leading the user through dialogs and system settings screens via activity-result
 * launchers before the service starts. The awaitingPermission flag, mirrored to the callback,
 * stops onResume from resending events mid-request, and navigatingAway tells onDestroyView that a
 * sub-screen replaced this view.
 */
package app.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

import app.chooser.AppInfo;
import app.chooser.AppSelection;
import app.chooser.ChooserSettings;
import app.chooser.ChooserCallback;

import actions.ActionHandler;
import ui.AppViewIds;
import ui.AssistantCallback;

import dialog.AppDialog;

import app.settings2.ExecQuitPreferencesFragment;
import app.settings2.PermissionSettingsFragment;
import app.settings2.StartupFragment;
import app.settings2.VersionInfoFragment;
import app.settings2.VolumeSettingsFragment;

import activity.result.contract.StartActivityContract;

import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import res.ResIds;

import app.earphone.assist.EarphoneAssistUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sub-screens receive this fragment as their listener, so their changes come back through
 * onSettingsChanged and setRequestingPermission; the four dialogs report back through
 * onDialogPositive and onDialogNegative.
 */
public class EarphoneSettingsFragment extends PreferenceFragmentCompat implements AppDialog.ConfirmDialogListener, ChooserCallback {
    /**
     * These dialog tags are passed to show() and compared as string literals in onDialogPositive,
     * so both places must keep the same text.
     */
    private final String usageAccessTag;
    private final String usageFailedTag;
    private final String notifyPolicyAccessTag;
    private final String notifyPolicyDeniedTag;
    /**
     * Filled by bindPreferences from the XML keys; batteryScreen stays null below API 23, and the
     * click and listener code checks for that case.
     */
    private SwitchPreferenceCompat serviceSwitch;
    private PreferenceScreen appSettingsScreen;
    private PreferenceScreen appSwitchScreen;
    private PreferenceScreen volumeScreen;
    private PreferenceScreen dialogScreen;
    private PreferenceScreen versionScreen;
    private PreferenceScreen batteryScreen;
    private PreferenceScreen privacyScreen;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView; it stays null when
     * onViewCreated returns early.
     */
    private ServiceStopReceiver stopReceiver;
    /**
     * Loaded in initAssistantSettings; the permission checks and stopAssistantService read its
     * flags.
     */
    private ChooserSettings assistantSettings;
    /**
     * Read first from the arguments in onCreatePreferences, then replaced by any saved copy in
     * onViewCreated.
     */
    private AppViewIds viewIds;
    private AssistantCallback callback;
    private Activity activity;
    /**
     * Is true when the service was already running for this screen; while false, a "New" start in
     * startAssistantService deletes the stored volume profile first.
     */
    private boolean serviceStarted;
    /**
     * Set just before a sub-screen replaces this one, so the next onDestroyView does not restart
     * the service in normal mode.
     */
    private boolean navigatingAway;
    /**
     * While true, onResume does not resend the "Setting" event, so returning from a system
     * settings screen does not restart the service before the result handler runs.
     */
    private boolean awaitingPermission;
    private final Map<Preference, AppSelection> dynamicActions;
    /**
     * The launchers are registered in the constructor because registerForActivityResult must be
     * called before the fragment is created.
     */
    ActivityResultLauncher<Intent> usageAccessLauncher;
    ActivityResultLauncher<Intent> notifyPolicyLauncher;
    ActivityResultLauncher<Intent> batteryLauncher;

    public EarphoneSettingsFragment() {
        this.usageAccessTag = "UsageAccessDialog";
        this.usageFailedTag = "UsageFailedDialog";
        this.notifyPolicyAccessTag = "NotifyPolicyAccessDialog";
        this.notifyPolicyDeniedTag = "NotifyPolicyDailedDialog";
        this.serviceSwitch = null;
        this.appSettingsScreen = null;
        this.appSwitchScreen = null;
        this.volumeScreen = null;
        this.dialogScreen = null;
        this.versionScreen = null;
        this.batteryScreen = null;
        this.privacyScreen = null;
        this.stopReceiver = null;
        this.assistantSettings = null;
        this.viewIds = null;
        this.callback = null;
        this.activity = null;
        this.serviceStarted = false;
        this.navigatingAway = false;
        this.dynamicActions = new HashMap<>();
        this.awaitingPermission = false;
        // Each launcher sends its result to one handler; those handlers decide whether to start
        // the service or show a denial dialog.
        this.usageAccessLauncher = registerForActivityResult(new StartActivityContract(), result -> this.onUsageAccessResult(result));
        this.notifyPolicyLauncher = registerForActivityResult(new StartActivityContract(), result -> this.onNotifyPolicyResult(result));
        this.batteryLauncher = registerForActivityResult(new StartActivityContract(), result -> this.onBatteryResult(result));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the receiver was never registered, unregisterReceiver throws
        // IllegalArgumentException; both paths clear the field.
        if (this.stopReceiver != null) {
            try {
                this.activity.unregisterReceiver(this.stopReceiver);
                this.stopReceiver = null;
            } catch (IllegalArgumentException e) {
                this.stopReceiver = null;
            }
        }
        // When the view is being torn down for a sub-screen, the flag is cleared and the service
        // is left in settings mode.
        if (this.navigatingAway) {
            this.navigatingAway = false;
            return;
        }
        // Skip when the activity is only recreated for an orientation change.
        if ((this.activity.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
            // When the screen really goes away, a running service gets a "New" event with settings
            // mode off, so it leaves the mode that onResume set.
            if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
                this.startAssistantService(false, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the switch in step with whether the service is actually running, since the service
        // may have started or stopped while the screen was hidden.
        if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceSwitch.setSummary(this.getResources().getString(AppStrings.serviceRunning));
            this.serviceSwitch.setChecked(true);
            // A running service is moved into settings mode each time the screen is shown, unless
            // a permission request is still in progress.
            if (!this.awaitingPermission) {
                this.startAssistantService(true, false);
            }
        } else {
            this.serviceSwitch.setSummary(this.getResources().getString(AppStrings.serviceStopped));
            this.serviceSwitch.setChecked(false);
        }
    }

    @Override
    public void setRequestingPermission(boolean requesting) {
        if (this.callback != null) {
            this.callback.setAwaitingPermission(requesting);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onViewCreated, so a recreated fragment keeps the started
        // state and view ids.
        outState.putBoolean("ServiceStarted", this.serviceStarted);
        outState.putParcelable("AppViewIds", this.viewIds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(this.getResources().getColor(AppColors.background));
        // Requires the fragment's view to sit two levels inside a RelativeLayout that holds the
        // toolbar; any other layout makes this cast throw.
        RelativeLayout vg = (RelativeLayout) view.getParent().getParent();
        Toolbar toolbar = (Toolbar) vg.findViewById(this.viewIds.getToolbarId());
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(this.viewIds.getTitleResId());
            toolbar.setNavigationOnClickListener(null);
        }
        // The activity field is first set here, so every method that uses it needs onViewCreated
        // to have run.
        this.activity = this.getActivity();
        EarphoneAssistUtils.removeShortcuts(this.activity);
        this.initAssistantSettings();
        // In a non-debuggable build with ADB on, a toast is shown and the activity is closed; the
        // return skips registering the receiver.
        if (!EarphoneAssistUtils.isDebuggable(this.activity) && EarphoneAssistUtils.isAdbEnabled(this.activity)) {
            EarphoneAssistUtils.showToastById(this.activity, AppStrings.adbWarning);
            if (this.callback != null) {
                this.callback.closeActivity();
            }
            return;
        }
        if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceStarted = true;
        }
        this.stopReceiver = new ServiceStopReceiver();
        IntentFilter filter = new IntentFilter("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP");
        this.activity.registerReceiver(this.stopReceiver, filter);
        // Saved state wins over the running-service check above: if the service stopped but true
        // was saved, serviceStarted stays true.
        if (savedInstanceState != null) {
            this.serviceStarted = savedInstanceState.getBoolean("ServiceStarted");
            AppViewIds ids = savedInstanceState.getParcelable("AppViewIds");
            if (ids != null) {
                this.viewIds = ids;
            }
        }
    }

    /**
     * Adds a clickable entry to the "other_category" group; an icon id of 0 falls back to a
     * default drawable, and a click runs the handler through the dynamicActions lookup in
     * PreferenceClickListener.
     */
    public void addPreference(int iconResId, String appName, String label, ActionHandler info) {
        Preference preference = getPreferenceManager().createPreferenceScreen(this.getPreferenceScreen().getContext());
        preference.setIcon(iconResId == 0 ? AppDrawables.betelgeuse : iconResId);
        if (appName != null) {
            preference.setTitle(appName);
        }
        if (label != null) {
            preference.setSummary(label);
        }
        preference.setOnPreferenceClickListener(new PreferenceClickListener());
        AppSelection sel = new AppSelection(appName, info);
        this.dynamicActions.put(preference, sel);
        PreferenceCategory cat = this.findPreference("other_category");
        // The assert only runs when assertions are enabled, so a missing category leads to a
        // NullPointerException on the next line.
        assert cat != null;
        cat.addPreference(preference);
    }

    public void setCallback(AssistantCallback callback) {
        this.callback = callback;
    }

    /**
     * settingsMode picks the "Setting" or "New" event and is forwarded to the callback; resetFlags
     * clears stored receiver and headset flags and sets the app index to -1. For example,
     * switching on with all permissions sends (true, true): flags reset, then "Setting".
     */
    public void startAssistantService(boolean settingsMode, boolean resetFlags) {
        if (this.callback != null) {
            this.callback.setSettingMode(settingsMode);
        }
        if (resetFlags) {
            EarphoneAssistUtils.saveVolumeReceiverRegistered(this.activity, false);
            EarphoneAssistUtils.savePlugReceiverRegistered(this.activity, false);
            EarphoneAssistUtils.saveHeadsetConnected(this.activity, false);
            EarphoneAssistUtils.saveAppIndex(this.activity, -1);
        }
        Intent intent = new Intent(this.activity, ServiceEarphoneAssistant.class);
        if (settingsMode) {
            intent.putExtra("Event", "Setting");
        } else {
            // The volume profile is deleted only when this screen did not find the service already
            // running.
            if (!this.serviceStarted) {
                EarphoneAssistUtils.deleteVolumeProfile(this.activity);
            }
            intent.putExtra("Event", "New");
        }
        EarphoneAssistUtils.startServiceCompat(this.activity, intent);
    }

    /**
     * Runs before onViewCreated, so the switch and its listeners exist before onResume reads
     * serviceSwitch.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(AppXml.preferences);
        Bundle bundle = this.getArguments();
        // The arguments must carry "AppViewIds"; the same bundle is handed on to each sub-screen.
        assert bundle != null;
        this.viewIds = bundle.getParcelable("AppViewIds");
        this.bindPreferences();
        this.registerPreferenceListeners();
    }

    private void initAssistantSettings() {
        this.assistantSettings = EarphoneAssistUtils.loadSettings(this.activity);
        if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceStarted = true;
        }
        // Without notification permission, the notify-area and start-on-connect options are turned
        // off and written back, so the service never starts with them on.
        if (!EarphoneAssistUtils.hasNotificationPermission(this.activity)) {
            this.assistantSettings.setNotifyAreaEnabled(false);
            this.assistantSettings.setStartAppOnConnect(false);
            EarphoneAssistUtils.saveSettings(this.activity, this.assistantSettings);
        }
    }


    /**
     * Each key must match one in the preferences XML; a missing key leaves its field null and
     * makes registerPreferenceListeners throw.
     */
    private void bindPreferences() {
        this.serviceSwitch = this.findPreference("SwitchService");
        this.appSettingsScreen = this.findPreference("AppSettings");
        this.appSwitchScreen = this.findPreference("AppSwitchSettings");
        this.volumeScreen = this.findPreference("VolumeSettings");
        this.dialogScreen = this.findPreference("DialogSettings");
        this.versionScreen = this.findPreference("VersionInfo");
        this.privacyScreen = this.findPreference("PrivacyPolicy");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.batteryScreen = this.findPreference("battery_optimizations");
        }
    }

    private void registerPreferenceListeners() {
        // One instance of each listener handles every fixed preference; onPreferenceClick tells
        // them apart by comparing against the bound fields.
        PreferenceClickListener clickListener = new PreferenceClickListener();
        PreferenceChangeListener changeListener = new PreferenceChangeListener();
        this.appSettingsScreen.setOnPreferenceClickListener(clickListener);
        this.appSwitchScreen.setOnPreferenceClickListener(clickListener);
        this.volumeScreen.setOnPreferenceClickListener(clickListener);
        this.dialogScreen.setOnPreferenceClickListener(clickListener);
        this.versionScreen.setOnPreferenceClickListener(clickListener);
        this.serviceSwitch.setOnPreferenceChangeListener(changeListener);
        this.privacyScreen.setOnPreferenceClickListener(clickListener);
        if (this.batteryScreen != null) {
            this.batteryScreen.setOnPreferenceClickListener(clickListener);
        }
    }

    /**
     * Each branch replaces this fragment in the shared container, adds it to the back stack so
     * Back returns here, and passes this fragment's arguments along. Every click returns true,
     * which consumes it.
     */
    private class PreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.equals(EarphoneSettingsFragment.this.appSettingsScreen)) {
                // Must be set before the transaction commits, because the replace destroys this
                // view and onDestroyView reads the flag.
                EarphoneSettingsFragment.this.navigatingAway = true;
                StartupFragment fragment = new StartupFragment();
                fragment.setListener(EarphoneSettingsFragment.this);
                fragment.setArguments(EarphoneSettingsFragment.this.getArguments());
                EarphoneSettingsFragment.this.getParentFragmentManager().beginTransaction().addToBackStack(StartupFragment.class.getSimpleName()).replace(ResIds.fragmentContainer, fragment, StartupFragment.class.getSimpleName()).commit();
            }
            if (preference.equals(EarphoneSettingsFragment.this.appSwitchScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                PermissionSettingsFragment psf = new PermissionSettingsFragment();
                psf.setSettingsListener(EarphoneSettingsFragment.this);
                psf.setArguments(EarphoneSettingsFragment.this.getArguments());
                EarphoneSettingsFragment.this.getParentFragmentManager().beginTransaction().addToBackStack(PermissionSettingsFragment.class.getSimpleName()).replace(ResIds.fragmentContainer, psf, PermissionSettingsFragment.class.getSimpleName()).commit();
            }
            if (preference.equals(EarphoneSettingsFragment.this.volumeScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                VolumeSettingsFragment vsf = new VolumeSettingsFragment();
                vsf.setChangeListener(EarphoneSettingsFragment.this);
                vsf.setArguments(EarphoneSettingsFragment.this.getArguments());
                EarphoneSettingsFragment.this.getParentFragmentManager().beginTransaction().addToBackStack(VolumeSettingsFragment.class.getSimpleName()).replace(ResIds.fragmentContainer, vsf, VolumeSettingsFragment.class.getSimpleName()).commit();
            }
            if (preference.equals(EarphoneSettingsFragment.this.dialogScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                ExecQuitPreferencesFragment eqpf = new ExecQuitPreferencesFragment();
                eqpf.setArguments(EarphoneSettingsFragment.this.getArguments());
                EarphoneSettingsFragment.this.getParentFragmentManager().beginTransaction().addToBackStack(ExecQuitPreferencesFragment.class.getSimpleName()).replace(ResIds.fragmentContainer, eqpf, ExecQuitPreferencesFragment.class.getSimpleName()).commit();
            }
            if (preference.equals(EarphoneSettingsFragment.this.versionScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                VersionInfoFragment vif = new VersionInfoFragment();
                vif.setArguments(EarphoneSettingsFragment.this.getArguments());
                EarphoneSettingsFragment.this.getParentFragmentManager().beginTransaction().addToBackStack(VersionInfoFragment.class.getSimpleName()).replace(ResIds.fragmentContainer, vif, VersionInfoFragment.class.getSimpleName()).commit();
            }
            // batteryScreen is null below API 23, so equals() is false there; the SDK check is
            // also needed for the PowerManager call.
            if (preference.equals(EarphoneSettingsFragment.this.batteryScreen) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) EarphoneSettingsFragment.this.activity.getSystemService(Context.POWER_SERVICE);
                assert powerManager != null;
                String packageName = EarphoneSettingsFragment.this.activity.getPackageName();
                Intent intent;
                // If the app is not yet exempt, the user is asked directly for this package;
                // otherwise the general battery optimisation list opens.
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                } else {
                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
                // Held until onBatteryResult clears it, so onResume does not resend events while
                // the system screen is in front.
                EarphoneSettingsFragment.this.setAwaitingPermission(true);
                EarphoneSettingsFragment.this.batteryLauncher.launch(intent);
            }
            // The privacy entry does not set navigatingAway, because it does not replace this
            // fragment.
            if (preference.equals(EarphoneSettingsFragment.this.privacyScreen)) {
                if (EarphoneSettingsFragment.this.callback != null) {
                    EarphoneSettingsFragment.this.callback.openPrivacyPolicy();
                }
            }
            // Entries added through addPreference run their stored handler; a null selection or
            // handler is skipped.
            if (EarphoneSettingsFragment.this.dynamicActions.containsKey(preference)) {
                AppSelection sel = (AppSelection) EarphoneSettingsFragment.this.dynamicActions.get(preference);
                if (sel != null) {
                    ActionHandler info = sel.getInfo();
                    if (info != null) {
                        info.handle();
                    }
                }
            }
            return true;
        }
    }


    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.equals(EarphoneSettingsFragment.this.serviceSwitch)) {
                // The value is read through toString so that any object form of the switch state
                // is handled.
                if (Boolean.parseBoolean(newValue.toString())) {
                    // Returning true lets the switch stay checked while permission is requested; a
                    // negative or denial dialog turns it back off later.
                    if (EarphoneSettingsFragment.this.needsPermissionRequest()) {
                        EarphoneSettingsFragment.this.startServiceOrRequestPermission();
                        return true;
                    }
                    // With all permissions present, the service starts in settings mode with the
                    // stored flags reset, unless it is already running.
                    if (!EarphoneAssistUtils.isServiceRunning(EarphoneSettingsFragment.this.activity, ServiceEarphoneAssistant.class)) {
                        EarphoneSettingsFragment.this.serviceSwitch.setSummary(EarphoneSettingsFragment.this.activity.getResources().getString(AppStrings.serviceRunning));
                        EarphoneSettingsFragment.this.startAssistantService(true, true);
                    }
                } else if (EarphoneAssistUtils.isServiceRunning(EarphoneSettingsFragment.this.activity, ServiceEarphoneAssistant.class)) {
                    EarphoneSettingsFragment.this.serviceSwitch.setSummary(EarphoneSettingsFragment.this.activity.getResources().getString(AppStrings.serviceStopped));
                    // The switch stays disabled until the service's stop broadcast reaches
                    // ServiceStopReceiver, so a quick second toggle cannot act on a service that
                    // is still shutting down.
                    EarphoneSettingsFragment.this.serviceSwitch.setEnabled(false);
                    EarphoneSettingsFragment.this.stopAssistantService();
                    EarphoneSettingsFragment.this.serviceStarted = false;
                }
            }
            return true;
        }
    }

    @Override
    public void onDialogNegative(String dialogTag, boolean checked) {
        // Declining any access request cancels the switch-on and ends the waiting state.
        this.serviceSwitch.setChecked(false);
        this.setAwaitingPermission(false);
    }

    @Override
    public void onDialogPositive(String which, boolean checked) {
        Intent intent;
        // Accepting an access dialog opens the matching system screen through its launcher; each
        // result handler checks the permission again.
        switch (which) {
            case "UsageAccessDialog":
                intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                this.usageAccessLauncher.launch(intent);
                break;
            case "NotifyPolicyAccessDialog":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    this.notifyPolicyLauncher.launch(intent);
                }
                break;
            case "UsageFailedDialog":
            // The denial dialogs have only a positive button, and it undoes the switch-on the same
            // way a negative answer does.
            case "NotifyPolicyDailedDialog": {
                this.serviceSwitch.setChecked(false);
                this.setAwaitingPermission(false);
                break;
            }
        }
    }

    @Override
    public void onSettingsChanged() {
        // Sends a running service the "Setting" event again so it picks up the settings a
        // sub-screen just changed.
        if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.startAssistantService(true, false);
        }
    }

    /**
     * Asks for usage access first; notification-policy access is checked only once usage access is
     * present. When neither is missing it does nothing, since it is reached only after
     * needsPermissionRequest returned true.
     */
    private void startServiceOrRequestPermission() {
        if ((this.assistantSettings.isStartAppOnConnect() || this.assistantSettings.isVolumeButtonEnabled()) &&
            !EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            this.setAwaitingPermission(true);
            this.showUsageAccessDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Policy access is needed only when volume changing or the zero music volume option is
            // on; below API 23 it is never requested.
            boolean needPolicyAccess = this.assistantSettings.isChangeVolumeEnabled() || this.assistantSettings.isMusicVolumeZero();
            if (needPolicyAccess && !EarphoneAssistUtils.requestNotificationPolicy(this.activity)) {
                this.setAwaitingPermission(true);
                this.showNotifyPolicyAccessDialog();
            }
        }
    }

    /**
     * Keeps the local flag and the callback's copy in step; the permission paths in this class use
     * this method.
     */
    private void setAwaitingPermission(boolean waiting) {
        this.awaitingPermission = waiting;
        if (this.callback != null) {
            this.callback.setAwaitingPermission(waiting);
        }
    }

    /**
     * Uses the same conditions as startServiceOrRequestPermission. For example, with the volume
     * button enabled and no usage access it returns true; with only volume changing on, it depends
     * on requestNotificationPolicy.
     */
    private boolean needsPermissionRequest() {
        if ((this.assistantSettings.isStartAppOnConnect() || this.assistantSettings.isVolumeButtonEnabled()) &&
            !EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.assistantSettings.isChangeVolumeEnabled() || this.assistantSettings.isMusicVolumeZero()) {
                return !EarphoneAssistUtils.requestNotificationPolicy(this.activity);
            }
        }
        return false;
    }

    private void showUsageAccessDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", getString(this.viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.usageAccessMessage));
        args.putString("positive", getString(AppStrings.positive));
        args.putString("negative", getString(AppStrings.negative));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        // The dialogs here cannot be cancelled, so they always end with a button press that
        // reaches onDialogPositive or onDialogNegative.
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(this.getParentFragmentManager(), this.usageAccessTag);
    }

    private void showUsageFailedDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", getString(this.viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.usageFailedMessage));
        args.putString("positive", getString(AppStrings.deniedPositive));
        // The failed and denied dialogs set no negative text; their single button only undoes the
        // switch-on.
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(this.getParentFragmentManager(), this.usageFailedTag);
    }

    private void showNotifyPolicyAccessDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", getString(this.viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.notifyPolicyMessage));
        args.putString("positive", getString(AppStrings.positive));
        args.putString("negative", getString(AppStrings.negative));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(this.getParentFragmentManager(), this.notifyPolicyAccessTag);
    }

    private void showNotifyPolicyDeniedDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", getString(this.viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.notifyDeniedMessage));
        args.putString("positive", getString(AppStrings.deniedPositive));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(this.getParentFragmentManager(), this.notifyPolicyDeniedTag);
    }

    /**
     * The permission is checked again on return whatever the result code is. If it is still
     * missing, the failed dialog follows; if it was granted but policy access is still needed, the
     * request chain goes on; otherwise the service starts.
     */
    private void onUsageAccessResult(ActivityResult result) {
        if (!EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            this.showUsageFailedDialog();
        } else if (this.needsPermissionRequest()) {
            this.startServiceOrRequestPermission();
        } else {
            this.serviceSwitch.setSummary(this.getResources().getString(AppStrings.serviceRunning));
            this.startAssistantService(true, true);
            this.setAwaitingPermission(false);
        }
    }

    private void onNotifyPolicyResult(ActivityResult result) {
        // Policy access is checked again on return; when it is granted, the service starts with
        // the stored flags reset and the waiting state ends.
        if (!EarphoneAssistUtils.requestNotificationPolicy(this.activity)) {
            this.showNotifyPolicyDeniedDialog();
        } else {
            this.serviceSwitch.setSummary(this.getResources().getString(AppStrings.serviceRunning));
            this.startAssistantService(true, true);
            this.setAwaitingPermission(false);
        }
    }

    private void onBatteryResult(ActivityResult result) {
        // The battery screen's result does not affect starting the service; it only ends the
        // waiting state.
        this.setAwaitingPermission(false);
    }

    private void stopAssistantService() {
        // With the footer option on, each saved app that has a non-empty package name is handled,
        // from the last entry to the first.
        if (this.assistantSettings.isShowFooter()) {
            List<AppInfo> selections = this.assistantSettings.getAppList();
            for (int i = selections.size() - 1; i >= 0; --i) {
                AppInfo info = selections.get(i);
                if (!info.getPackageName().isEmpty()) {
                    EarphoneAssistUtils.handleAppSelected(this.activity, info);
                }
            }
        }
        // The service is asked to stop by broadcast; the switch is enabled again when its stop
        // broadcast comes back.
        if (EarphoneAssistUtils.isServiceRunning(this.activity, ServiceEarphoneAssistant.class)) {
            Intent intent = new Intent("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY");
            this.activity.sendBroadcast(intent);
        }
        if (this.callback != null) {
            this.callback.onServiceStopped();
        }
    }

    private class ServiceStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // Only the stop action is acted on; an intent without an action is ignored.
            if (intent.getAction() != null && ((action = intent.getAction()).equals("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP"))) {
                // Turns the switch back on, since the change listener disabled it while stopping,
                // and unchecks it if the service stopped for another reason.
                EarphoneSettingsFragment.this.serviceSwitch.setEnabled(true);
                if (EarphoneSettingsFragment.this.serviceSwitch.isChecked()) {
                    EarphoneSettingsFragment.this.serviceSwitch.setChecked(false);
                }
            }
        }
    }
}
