package app.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import chooser.AppSettingsHolder;
import app.chooser.ChooserCallback;

import common.ActionHandler;
import common.AppViewIds;
import common.AssistantCallback;

import dialog.AppDialog;

import app.settings2.ExecQuitPreferencesFragment;
import app.settings2.PermissionSettingsFragment;
import app.settings2.StartupFragment;
import app.settings2.VersionInfoFragment;
import app.settings2.VolumeSettingsFragment;

import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import res.ResIds;

import app.earphone.assist.EarphoneAssistUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EarphoneSettingsFragment extends PreferenceFragmentCompat implements AppDialog.ConfirmDialogListener, ChooserCallback {
    private final String usageAccessTag;
    private final String usageFailedTag;
    private final String notifyPolicyAccessTag;
    private final String notifyPolicyDeniedTag;
    private SwitchPreferenceCompat serviceSwitch;
    private PreferenceScreen appSettingsScreen;
    private PreferenceScreen appSwitchScreen;
    private PreferenceScreen volumeScreen;
    private PreferenceScreen dialogScreen;
    private PreferenceScreen versionScreen;
    private PreferenceScreen batteryScreen;
    private PreferenceScreen privacyScreen;
    private ServiceStopReceiver stopReceiver;
    private AppSettingsHolder assistantSettings;
    private AppViewIds viewIds;
    private AssistantCallback callback;
    private Activity activity;
    private boolean serviceStarted;
    private boolean navigatingAway;
    private boolean awaitingPermission;
    private final Map<Preference, AppSelection> dynamicActions;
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
        this.usageAccessLauncher = registerForActivityResult(new d.c_2(), result -> this.onUsageAccessResult(result));
        this.notifyPolicyLauncher = registerForActivityResult(new d.c_2(), result -> this.onNotifyPolicyResult(result));
        this.batteryLauncher = registerForActivityResult(new d.c_2(), result -> this.onBatteryResult(result));
    }

    @Override
    public void M0() {
        super.M0();
        if (this.navigatingAway) {
            this.navigatingAway = false;
            return;
        }
        // Skip when the activity is only recreated for an orientation change.
        if ((this.activity.getChangingConfigurations() & 0x80) != 0x80) {
            if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
                this.startAssistantService(false, false);
            }
            if (this.stopReceiver != null) {
                try {
                    this.activity.unregisterReceiver(this.stopReceiver);
                    this.stopReceiver = null;
                } catch (IllegalArgumentException e) {
                    this.stopReceiver = null;
                }

            }
        }
    }

    @Override
    public void V0() {
        super.V0();
    }

    @Override
    public void a1() {
        super.a1();
        if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceSwitch.x0(this.d0().getString(AppStrings.serviceRunning));
            this.serviceSwitch.H0(true);
            if (!this.awaitingPermission) {
                this.startAssistantService(true, false);
            }
        } else {
            this.serviceSwitch.x0(this.d0().getString(AppStrings.serviceStopped));
            this.serviceSwitch.H0(false);
        }
    }

    @Override
    public void onSelectionChanged(boolean emptySettings) {
        if (this.callback != null) {
            this.callback.onAwaitingChanged(emptySettings);
        }
    }

    @Override
    public void b1(Bundle outState) {
        super.b1(outState);
        outState.putBoolean("ServiceStarted", this.serviceStarted);
        outState.putParcelable("AppViewIds", this.viewIds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(this.d0().getColor(AppColors.background));
        RelativeLayout vg = (RelativeLayout) view.getParent().getParent();
        Toolbar toolbar = (Toolbar) vg.findViewById(this.viewIds.getToolbarId());
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(this.viewIds.getTitleResId());
            toolbar.setNavigationOnClickListener(null);
        }
        this.activity = this.B();
        EarphoneAssistUtils.removeShortcuts(this.activity);
        this.initAssistantSettings();
        if (!EarphoneAssistUtils.isAdbAllowed(this.activity) && EarphoneAssistUtils.isAdbEnabled(this.activity)) {
            EarphoneAssistUtils.showToastById(this.activity, AppStrings.adbWarning);
            if (this.callback != null) {
                this.callback.onAdbRequired();
            }
            return;
        }
        if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceStarted = true;
        }
        this.stopReceiver = new ServiceStopReceiver();
        IntentFilter filter = new IntentFilter("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP");
        this.activity.registerReceiver(this.stopReceiver, filter);
        if (savedInstanceState != null) {
            this.serviceStarted = savedInstanceState.getBoolean("ServiceStarted");
            AppViewIds ids = savedInstanceState.getParcelable("AppViewIds");
            if (ids != null) {
                this.viewIds = ids;
            }
        }
    }

    public void addPreference(int iconResId, String appName, String label, ActionHandler info) {
        Preference preference = j2().a(this.k2().k());
        preference.o0(iconResId == 0 ? AppDrawables.betelgeuse : iconResId);
        if (appName != null) {
            preference.A0(appName);
        }
        if (label != null) {
            preference.x0(label);
        }
        preference.setOnPreferenceClickListener(new PreferenceClickListener());
        AppSelection sel = new AppSelection(appName, info);
        this.dynamicActions.put(preference, sel);
        PreferenceCategory cat = (PreferenceCategory) this.g("other_category");
        assert cat != null;
        cat.H0(preference);
    }

    public void setCallback(AssistantCallback callback) {
        this.callback = callback;
    }

    public void startAssistantService(boolean settingsMode, boolean resetFlags) {
        if (this.callback != null) {
            this.callback.onServiceStateChanged(settingsMode);
        }
        if (resetFlags) {
            EarphoneAssistUtils.saveAutoPlayFlag(this.activity, false);
            EarphoneAssistUtils.saveVibrateFlag(this.activity, false);
            EarphoneAssistUtils.saveDisplayFlag(this.activity, false);
            EarphoneAssistUtils.saveRingerState(this.activity, -1);
        }
        Intent intent = new Intent(this.activity, ServiceEarphoneAssistant.class);
        if (settingsMode) {
            intent.putExtra("Event", "Setting");
        } else {
            if (!this.serviceStarted) {
                EarphoneAssistUtils.deleteVolumeProfile(this.activity);
            }
            intent.putExtra("Event", "New");
        }
        EarphoneAssistUtils.startServiceCompat(this.activity, intent);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.f2(AppXml.preferences);
        Bundle bundle = this.H();
        assert bundle != null;
        this.viewIds = bundle.getParcelable("AppViewIds");
        this.bindPreferences();
        this.registerPreferenceListeners();
    }

    private void initAssistantSettings() {
        this.assistantSettings = EarphoneAssistUtils.loadSettings(this.activity);
        if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.serviceStarted = true;
        }
        if (!EarphoneAssistUtils.hasNotificationPermission(this.activity)) {
            this.assistantSettings.setNotificationControlEnabled(false);
            this.assistantSettings.setNotificationAlertEnabled(false);
            EarphoneAssistUtils.saveSettings(this.activity, this.assistantSettings);
        }
    }


    private void bindPreferences() {
        this.serviceSwitch = (SwitchPreferenceCompat) this.g("SwitchService");
        this.appSettingsScreen = (PreferenceScreen) this.g("AppSettings");
        this.appSwitchScreen = (PreferenceScreen) this.g("AppSwitchSettings");
        this.volumeScreen = (PreferenceScreen) this.g("VolumeSettings");
        this.dialogScreen = (PreferenceScreen) this.g("DialogSettings");
        this.versionScreen = (PreferenceScreen) this.g("VersionInfo");
        this.privacyScreen = (PreferenceScreen) this.g("PrivacyPolicy");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.batteryScreen = (PreferenceScreen) this.g("battery_optimizations");
        }
    }

    private void registerPreferenceListeners() {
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

    private class PreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.equals(EarphoneSettingsFragment.this.appSettingsScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                StartupFragment fragment = new StartupFragment();
                fragment.setListener(EarphoneSettingsFragment.this);
                fragment.R1(EarphoneSettingsFragment.this.H());
                EarphoneSettingsFragment.this.X().l().f(StartupFragment.class.getSimpleName()).n(ResIds.fragmentContainer, fragment, StartupFragment.class.getSimpleName()).g();
            }
            if (preference.equals(EarphoneSettingsFragment.this.appSwitchScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                PermissionSettingsFragment psf = new PermissionSettingsFragment();
                psf.setSettingsListener(EarphoneSettingsFragment.this);
                psf.R1(EarphoneSettingsFragment.this.H());
                EarphoneSettingsFragment.this.X().l().f(PermissionSettingsFragment.class.getSimpleName()).n(ResIds.fragmentContainer, psf, PermissionSettingsFragment.class.getSimpleName()).g();
            }
            if (preference.equals(EarphoneSettingsFragment.this.volumeScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                VolumeSettingsFragment vsf = new VolumeSettingsFragment();
                vsf.setSettingsListener(EarphoneSettingsFragment.this);
                vsf.R1(EarphoneSettingsFragment.this.H());
                EarphoneSettingsFragment.this.X().l().f(VolumeSettingsFragment.class.getSimpleName()).n(ResIds.fragmentContainer, vsf, VolumeSettingsFragment.class.getSimpleName()).g();
            }
            if (preference.equals(EarphoneSettingsFragment.this.dialogScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                ExecQuitPreferencesFragment eqpf = new ExecQuitPreferencesFragment();
                eqpf.R1(EarphoneSettingsFragment.this.H());
                EarphoneSettingsFragment.this.X().l().f(ExecQuitPreferencesFragment.class.getSimpleName()).n(ResIds.fragmentContainer, eqpf, ExecQuitPreferencesFragment.class.getSimpleName()).g();
            }
            if (preference.equals(EarphoneSettingsFragment.this.versionScreen)) {
                EarphoneSettingsFragment.this.navigatingAway = true;
                VersionInfoFragment vif = new VersionInfoFragment();
                vif.R1(EarphoneSettingsFragment.this.H());
                EarphoneSettingsFragment.this.X().l().f(VersionInfoFragment.class.getSimpleName()).n(ResIds.fragmentContainer, vif, VersionInfoFragment.class.getSimpleName()).g();
            }
            if (preference.equals(EarphoneSettingsFragment.this.batteryScreen) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) EarphoneSettingsFragment.this.activity.getSystemService(Context.POWER_SERVICE);
                assert powerManager != null;
                String packageName = EarphoneSettingsFragment.this.activity.getPackageName();
                Intent intent;
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                } else {
                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
                EarphoneSettingsFragment.this.setAwaitingPermission(true);
                EarphoneSettingsFragment.this.batteryLauncher.launch(intent);
            }
            if (preference.equals(EarphoneSettingsFragment.this.privacyScreen)) {
                if (EarphoneSettingsFragment.this.callback != null) {
                    EarphoneSettingsFragment.this.callback.onPrivacyRequested();
                }
            }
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
                if (Boolean.parseBoolean(newValue.toString())) {
                    if (EarphoneSettingsFragment.this.needsPermissionRequest()) {
                        EarphoneSettingsFragment.this.startServiceOrRequestPermission();
                        return true;
                    }
                    if (!EarphoneAssistUtils.isServiceClassRunning(EarphoneSettingsFragment.this.activity, ServiceEarphoneAssistant.class)) {
                        EarphoneSettingsFragment.this.serviceSwitch.x0(EarphoneSettingsFragment.this.activity.getResources().getString(AppStrings.serviceRunning));
                        EarphoneSettingsFragment.this.startAssistantService(true, true);
                    }
                } else if (EarphoneAssistUtils.isServiceClassRunning(EarphoneSettingsFragment.this.activity, ServiceEarphoneAssistant.class)) {
                    EarphoneSettingsFragment.this.serviceSwitch.x0(EarphoneSettingsFragment.this.activity.getResources().getString(AppStrings.serviceStopped));
                    EarphoneSettingsFragment.this.serviceSwitch.m0(false);
                    EarphoneSettingsFragment.this.stopAssistantService();
                    EarphoneSettingsFragment.this.serviceStarted = false;
                }
            }
            return true;
        }
    }

    @Override
    public void onDialogCancelled(String dialogTag, boolean checked) {
        this.serviceSwitch.H0(false);
        this.setAwaitingPermission(false);
    }

    @Override
    public void onDialogButtonClicked(String which, boolean checked) {
        Intent intent;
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
            case "NotifyPolicyDailedDialog": {
                this.serviceSwitch.H0(false);
                this.setAwaitingPermission(false);
                break;
            }
        }
    }

    @Override
    public void onDismiss() {
        if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
            this.startAssistantService(true, false);
        }
    }

    private void startServiceOrRequestPermission() {
        if ((this.assistantSettings.isAppLaunchEnabled() || this.assistantSettings.isAppSwitchEnabled()) &&
            !EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            this.setAwaitingPermission(true);
            this.showUsageAccessDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needPolicyAccess = this.assistantSettings.isRingerControlEnabled() || this.assistantSettings.isDoNotDisturbEnabled();
            if (needPolicyAccess && !EarphoneAssistUtils.requestNotificationPolicy(this.activity)) {
                this.setAwaitingPermission(true);
                this.showNotifyPolicyAccessDialog();
            }
        }
    }

    private void setAwaitingPermission(boolean waiting) {
        this.awaitingPermission = waiting;
        if (this.callback != null) {
            this.callback.onAwaitingChanged(waiting);
        }
    }

    private boolean needsPermissionRequest() {
        if ((this.assistantSettings.isAppLaunchEnabled() || this.assistantSettings.isAppSwitchEnabled()) &&
            !EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.assistantSettings.isRingerControlEnabled() || this.assistantSettings.isDoNotDisturbEnabled()) {
                return !EarphoneAssistUtils.requestNotificationPolicy(this.activity);
            }
        }
        return false;
    }

    private void showUsageAccessDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", j0(this.viewIds.getTitleResId()));
        args.putString("message", j0(AppStrings.usageAccessMessage));
        args.putString("positive", j0(AppStrings.positive));
        args.putString("negative", j0(AppStrings.negative));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setDialogListener(this);
        dialog.s2(this.X(), this.usageAccessTag);
    }

    private void showUsageFailedDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", j0(this.viewIds.getTitleResId()));
        args.putString("message", j0(AppStrings.usageFailedMessage));
        args.putString("positive", j0(AppStrings.deniedPositive));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setDialogListener(this);
        dialog.s2(this.X(), this.usageFailedTag);
    }

    private void showNotifyPolicyAccessDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", j0(this.viewIds.getTitleResId()));
        args.putString("message", j0(AppStrings.notifyPolicyMessage));
        args.putString("positive", j0(AppStrings.positive));
        args.putString("negative", j0(AppStrings.negative));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setDialogListener(this);
        dialog.s2(this.X(), this.notifyPolicyAccessTag);
    }

    private void showNotifyPolicyDeniedDialog() {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", this.viewIds.getIconResId());
        args.putString("title", j0(this.viewIds.getTitleResId()));
        args.putString("message", j0(AppStrings.notifyDeniedMessage));
        args.putString("positive", j0(AppStrings.deniedPositive));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setDialogListener(this);
        dialog.s2(this.X(), this.notifyPolicyDeniedTag);
    }

    private void onUsageAccessResult(ActivityResult result) {
        if (!EarphoneAssistUtils.hasUsageStatsPermission(this.activity)) {
            this.showUsageFailedDialog();
        } else if (this.needsPermissionRequest()) {
            this.startServiceOrRequestPermission();
        } else {
            this.serviceSwitch.x0(this.d0().getString(AppStrings.serviceRunning));
            this.startAssistantService(true, true);
            this.setAwaitingPermission(false);
        }
    }

    private void onNotifyPolicyResult(ActivityResult result) {
        if (!EarphoneAssistUtils.requestNotificationPolicy(this.activity)) {
            this.showNotifyPolicyDeniedDialog();
        } else {
            this.serviceSwitch.x0(this.d0().getString(AppStrings.serviceRunning));
            this.startAssistantService(true, true);
            this.setAwaitingPermission(false);
        }
    }

    private void onBatteryResult(ActivityResult result) {
        this.setAwaitingPermission(false);
    }

    private void stopAssistantService() {
        if (this.assistantSettings.isRestoreOnStopEnabled()) {
            List<AppInfo> selections = this.assistantSettings.getSelectedApps();
            for (int i = selections.size() - 1; i >= 0; --i) {
                AppInfo info = selections.get(i);
                if (!info.getPackageName().isEmpty()) {
                    EarphoneAssistUtils.handleAppSelected(this.activity, info);
                }
            }
        }
        if (EarphoneAssistUtils.isServiceClassRunning(this.activity, ServiceEarphoneAssistant.class)) {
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
            if (intent.getAction() != null && ((action = intent.getAction()).equals("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP"))) {
                EarphoneSettingsFragment.this.serviceSwitch.m0(true);
                if (EarphoneSettingsFragment.this.serviceSwitch.G0()) {
                    EarphoneSettingsFragment.this.serviceSwitch.H0(false);
                }
            }
        }
    }
}
