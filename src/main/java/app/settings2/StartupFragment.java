/*
 * Lets the user choose up to three apps to launch, as ordered slots, and switch on starting them
 * when a connection is made. The slot values and the switch flag live in one ChooserSettings
 * object loaded in updateSummaries and saved through EarphoneAssistUtils after each change. A slot
 * click shows a wait dialog, builds the app list on a worker thread and returns to the main thread
 * to show SelectAppDialog, whose choice arrives in onItemSelected. Turning the switch on first
 * asks for the notification permission and then for usage access, through activity result
 * launchers and AppDialog prompts told apart by tag. The optional listener is told when settings
 * change and when a permission request starts or ends.
 */
package app.settings2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chooser.AppInfo;
import app.chooser.ChooserCallback;
import app.chooser.ChooserItem;
import app.chooser.ChooserSettings;
import ui.AppViewIds;
import dialog.AppDialog;
import app.earphone.assist.EarphoneAssistUtils;
import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import app.volume.SelectAppDialog;
import app.volume.WaitDialog;

/**
 * AppDialog button presses come back through onDialogPositive and onDialogNegative with the
 * dialog's tag, and slot choices come back through onItemSelected.
 */
public class StartupFragment extends PreferenceFragmentCompat implements AppDialog.ConfirmDialogListener, SelectAppDialog.SelectListener
{
    private Activity activity;
    private ChooserSettings settings;
    private AppViewIds viewIds;
    /**
     * The tag strings are final with literal values, which makes them constants, and that is what
     * lets them serve as case labels in onDialogPositive and onDialogNegative; without final those
     * switches would not compile.
     */
    private final String usageAccessTag = "UsageAccessDialog";
    private final String usageFailedTag = "UsageFailedDialog";
    private final String waitTag = "WaitProgress";
    private final String appSelectTag = "AppSelectDialog";
    private final String postNotifDeniedTag = "PostNotificationsDeniedDialog";
    private final String postNotifAlwaysDeniedTag = "PostNotificationsAlwaysDeniedDialog";
    /**
     * Filled on the first background load and reused by later loads for any slot, so the package
     * manager is queried once per fragment instance.
     */
    private List<ResolveInfo> launcherActivities;
    /**
     * Holds the most recent wait dialog so onAppSelected can dismiss it once the list is ready.
     */
    private WaitDialog waitDialog;
    /**
     * Public and static, so it can be read from outside this instance; each call to buildAppList
     * replaces it with a new list from the worker thread.
     */
    public static ArrayList<ChooserItem> appItems = null;
    /**
     * Optional: every use is null-checked, so the screen works without one.
     */
    private ChooserCallback listener;

    /**
     * Set by bindPreferences; the keys there must match the preference XML, or later calls on
     * these fields throw.
     */
    private PreferenceScreen startupApp1Screen = null;
    private PreferenceScreen startupApp2Screen = null;
    private PreferenceScreen startupApp3Screen = null;
    private SwitchPreferenceCompat connectStartAppSwitch = null;

    /**
     * Registered as field initializers, so registration happens while the fragment is constructed,
     * before it is created, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> usageAccessLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onUsageAccessResult(result));

    ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGrantedMap -> onPermissionResult(isGrantedMap));

    ActivityResultLauncher<Intent> notificationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onNotificationSettingsResult(result));

    /**
     * A public no-argument constructor lets the framework recreate the fragment; setup data comes
     * in through the arguments.
     */
    public StartupFragment()
    {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The XML must be inflated before bindPreferences can find anything by key.
        addPreferencesFromResource(AppXml.startupPreferences);

        Bundle bundle = getArguments();
        // Precondition: the caller must set arguments holding an AppViewIds parcelable; the
        // toolbar and every AppDialog read ids from it.
        assert (bundle != null);
        viewIds = bundle.getParcelable("AppViewIds");

        // Binding must come first, because setupListeners dereferences the bound fields.
        bindPreferences();
        setupListeners();
    }

    private void bindPreferences()
    {
        startupApp1Screen = findPreference("StartupApp1");
        startupApp2Screen = findPreference("StartupApp2");
        startupApp3Screen = findPreference("StartupApp3");
        connectStartAppSwitch = findPreference("ConnectStartApp");
    }

    private void setupListeners()
    {
        // One listener instance serves all three slot preferences; it tells them apart by
        // comparing against the bound fields.
        StartupFragment.AppClickListener ACL = new StartupFragment.AppClickListener();
        StartupFragment.AutoStartChangeListener ASCL = new StartupFragment.AutoStartChangeListener();

        startupApp1Screen.setOnPreferenceClickListener(ACL);
        startupApp2Screen.setOnPreferenceClickListener(ACL);
        startupApp3Screen.setOnPreferenceClickListener(ACL);
        connectStartAppSwitch.setOnPreferenceChangeListener(ASCL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key the arguments use, so onViewCreated can read it back after
        // recreation.
        outState.putParcelable("AppViewIds", viewIds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(getResources().getColor(AppColors.background));

        // Walks two levels up and casts to RelativeLayout: the fragment's view is expected to sit
        // two levels below a RelativeLayout holding the toolbar, and any other layout throws
        // ClassCastException here.
        ViewParent v1 = view.getParent();
        if (v1 != null)
        {
            ViewParent v2 = v1.getParent();
            if (v2 != null)
            {
                RelativeLayout v3 = (RelativeLayout) v2;
                Toolbar toolbar = v3.findViewById(viewIds.getToolbarId());
                if (toolbar != null)
                {
                    toolbar.setNavigationIcon(AppDrawables.navigationBack);
                    toolbar.setTitle(AppStrings.startupTitle);
                    toolbar.setNavigationOnClickListener(c -> onNavigationClick(c));
                }
            }
        }
        // Cached for later callbacks; updateSummaries and every settings or permission check use
        // it, so they depend on this line having run.
        activity = getActivity();

        // Must follow the assignment above, because loading settings needs the activity.
        updateSummaries();
        // Restore from configuration changes
        if (savedInstanceState != null)
        {
            // A saved copy replaces the one taken from the arguments.
            AppViewIds v = savedInstanceState.getParcelable("AppViewIds");
            if (v != null)
            {
                viewIds = v;
            }
        }
    }

    /**
     * Reloads settings and expects at least three entries in the app list, where an empty name
     * marks an unset slot. A slot is disabled when the slot before it is unset: names "A", "", ""
     * give summaries A, not selected and not selected, with slot 3 disabled. This method only
     * disables and never enables. Example: an app count of 0 leaves the switch disabled.
     */
    private void updateSummaries()
    {
        settings = EarphoneAssistUtils.loadSettings(activity);
        List<AppInfo> startupAppList = settings.getAppList();
        if (startupAppList.get(0).getName().isEmpty())
        {
            startupApp1Screen.setSummary(getResources().getString(AppStrings.notSelected));
            startupApp2Screen.setEnabled(false);
        }
        else
        {
            startupApp1Screen.setSummary(startupAppList.get(0).getName());
        }
        if (startupAppList.get(1).getName().isEmpty())
        {
            startupApp2Screen.setSummary(getResources().getString(AppStrings.notSelected));
            startupApp3Screen.setEnabled(false);
        }
        else
        {
            startupApp2Screen.setSummary(startupAppList.get(1).getName());
        }
        if (startupAppList.get(2).getName().isEmpty())
        {
            startupApp3Screen.setSummary(getResources().getString(AppStrings.notSelected));
        }
        else
        {
            startupApp3Screen.setSummary(startupAppList.get(2).getName());
        }
        connectStartAppSwitch.setChecked(settings.isStartAppOnConnect());
        connectStartAppSwitch.setEnabled(settings.getAppCount() <= 0 ? false : true);
    }

    private void onNavigationClick(View view)
    {
        // Returns to the previous screen in the parent's back stack.
        getParentFragmentManager().popBackStack();
    }

    /**
     * Turning on needs the notification permission first and then usage access. Each missing one
     * starts its request and returns true, so the switch shows on while the stored flag stays
     * unchanged. onPermissionResult or onUsageAccessResult later sets it, or the dialog handlers
     * uncheck the switch. Turning off stores false at once.
     */
    private class AutoStartChangeListener implements Preference.OnPreferenceChangeListener
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (preference.equals(connectStartAppSwitch))
            {
                // A switch preference passes a Boolean, so its text parses back to the same true
                // or false.
                boolean isSwitch = Boolean.parseBoolean(newValue.toString());
                if (isSwitch)
                {
                    if (!EarphoneAssistUtils.hasNotificationPermission(activity))
                    {
                        {
                            // After this early return nothing is saved or reported;
                            // onPermissionResult continues the flow.
                            requestNotificationPermission();
                        }
                        return true;
                    }
                    if (!EarphoneAssistUtils.hasUsageStatsPermission(activity))
                    {
                        requestUsageAccess();
                        return true;
                    }
                }
                settings.setStartAppOnConnect(isSwitch);
            }
            // Reached for any preference handled here, including a plain switch-off.
            EarphoneAssistUtils.saveSettings(activity, settings);

            if (listener != null)
            {
                listener.onSettingsChanged();
            }

            return true;
        }
    }

    /**
     * Marks the request as started before the dialog shows, and clears the mark again when usage
     * access is already granted.
     */
    private void requestUsageAccess()
    {
        if (listener != null)
        {
            listener.setRequestingPermission(true);
        }

        if (!EarphoneAssistUtils.hasUsageStatsPermission(activity))
        {
            showUsageAccessDialog();
        }
        else
        {
            if (listener != null)
            {
                listener.setRequestingPermission(false);
            }
        }
    }

    private void requestNotificationPermission()
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
        // nothing is launched and onPermissionResult is not called.
        if (android.os.Build.VERSION.SDK_INT < 33)
        {
            return;
        }

        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        permissionLauncher.launch(permissions);
    }

    /**
     * Each slot loads with its own entry as the current app and the other two as exclusions. For
     * slot 2: current is list[1], and list[0] and list[2] are passed as the other two.
     */
    private class AppClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if (preference.equals(startupApp1Screen))
            {
                List<AppInfo> startupAppList = settings.getAppList();
                StartupFragment.AppLoader L1 = new StartupFragment.AppLoader(
                        activity.getResources().getString(AppStrings.selectStartupApp1),
                        1,
                        AppDrawables.startupApp1,
                        startupAppList.get(0),
                        startupAppList.get(1),
                        startupAppList.get(2));
                L1.loadAppsInBackground();
            }

            if (preference.equals(startupApp2Screen))
            {
                List<AppInfo> startupAppList = settings.getAppList();
                StartupFragment.AppLoader L2 = new StartupFragment.AppLoader(
                        activity.getResources().getString(AppStrings.selectStartupApp2),
                        2,
                        AppDrawables.startupApp2,
                        startupAppList.get(1),
                        startupAppList.get(0),
                        startupAppList.get(2));
                L2.loadAppsInBackground();
            }

            if (preference.equals(startupApp3Screen))
            {
                List<AppInfo> startupAppList = settings.getAppList();
                StartupFragment.AppLoader L3 = new StartupFragment.AppLoader(
                        activity.getResources().getString(AppStrings.selectStartupApp3),
                        3,
                        AppDrawables.startupApp3,
                        startupAppList.get(2),
                        startupAppList.get(0),
                        startupAppList.get(1));
                L3.loadAppsInBackground();
            }
            return true;
        }
    }

    /**
     * Carries the dialog title, slot number and icon across the background load, so the UI thread
     * can show the selection dialog when it finishes.
     */
    private class AppLoader
    {
        private final int selectAppNo;
        private final AppInfo selectedApp;
        private final AppInfo otherApp;
        private final AppInfo extraApp;
        private final String title;
        private final int iconRes;
        /**
         * Runs on an executor thread. It fills the launcher cache on first use and builds
         * appItems, then posts to the main looper, because the dialogs must be shown on the UI
         * thread.
         */
        private class LoadTask implements Runnable
        {
            // *A Worker Task for Loading App List*
            Handler handler = new Handler(Looper.getMainLooper());
            /**
             * Written on the worker before the post and read by the posted callback on the main
             * thread.
             */
            private int selectedIndex;
            private void dispatchSelection()
            {
                onAppSelected(selectedIndex);
            }
            @Override
            public void run()
            {
                if (launcherActivities == null)
                {
                    launcherActivities = EarphoneAssistUtils.getLauncherActivities(activity);
                }
                selectedIndex = buildAppList(selectAppNo, selectedApp, otherApp, extraApp);
                handler.post(() -> dispatchSelection());
            }
        }

        /**
         * a_iconInfo is the slot's current app; a_left and a_right are the other two slots, whose
         * packages are left out of the list.
         */
        AppLoader(String a_title,
                  int a_selectNo,
                  int a_iconRid,
                  AppInfo a_iconInfo,
                  AppInfo a_left,
                  AppInfo a_right)
        {
            this.title = a_title;
            this.selectAppNo = a_selectNo;
            this.iconRes = a_iconRid;
            selectedApp = a_iconInfo;
            this.otherApp = a_left;
            this.extraApp = a_right;
        }

        void loadAppsInBackground()
        {
            // *Needs to be called by UI Thread*
            showWait();
            // A new single-thread executor is made for each load. Calling shutdown right after
            // submit still lets the queued task run to the end, and then the thread exits.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.submit(new StartupFragment.AppLoader.LoadTask());
            exec.shutdown();
        }

        /**
         * Throws if the wait dialog's Dialog is null, for example if the fragment has not created
         * it yet.
         */
        void onAppSelected(int selectedIndex)
        {
            // *Needs to be called by UI Thread*
            if (waitDialog != null)
            {
                Dialog dialog2 = (Dialog) waitDialog.getDialog();
                Objects.requireNonNull(dialog2);
                dialog2.dismiss();
            }
            showAppSelectDialog(title, selectAppNo, iconRes, selectedIndex);
        }

        void showWait()
        {
            showWaitDialog();
        }

    }

    /**
     * SelectNo carries the index in appItems to mark as current. The dialog is not cancelable, so
     * it closes only through onItemSelected.
     */
    private void showAppSelectDialog(String a_title, int a_selectNo, int a_iconRid, int a_selectedIndex)
    {
        Bundle args = new Bundle();
        SelectAppDialog dialog = new SelectAppDialog();
        args.putString("Title", a_title);
        args.putInt("SelectAppNo", a_selectNo);
        args.putInt("SelectNo", a_selectedIndex);
        args.putInt("IconRid", a_iconRid);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setSelectListener(this);
        dialog.show(getParentFragmentManager(), appSelectTag);
    }

    /**
     * Index 0 with an empty package name is the not-selected entry, and it resets the slot to an
     * empty AppInfo. Clearing slot 1 disables slot 2 and turns off the volume button and notify
     * area options; clearing slot 2 disables slot 3. Clearing does not touch the later slots'
     * stored values. The summary takes the chosen item's name, which is the not-selected label for
     * a cleared slot.
     */
    @Override
    public void onItemSelected(String tag, Dialog dialog, int selectAppNo, int selectedIndex, AppInfo appInfo)
    {
        List<AppInfo> startupAppList = settings.getAppList();
        switch (selectAppNo)
        {
            case 1:
                if (selectedIndex == 0 && appInfo.getPackageName().isEmpty())
                {
                    startupAppList.set(0, new AppInfo());
                    startupApp2Screen.setEnabled(false);
                    settings.setVolumeButtonEnabled(false);
                    settings.setNotifyAreaEnabled(false);
                }
                else
                {
                    startupAppList.set(0, appInfo);
                    startupApp2Screen.setEnabled(true);
                }
                startupApp1Screen.setSummary(appInfo.getName());
                break;
            case 2:
                if (selectedIndex == 0 && appInfo.getPackageName().isEmpty())
                {
                    startupAppList.set(1, new AppInfo());
                    startupApp3Screen.setEnabled(false);
                }
                else
                {
                    startupAppList.set(1, appInfo);
                    startupApp3Screen.setEnabled(true);
                }
                startupApp2Screen.setSummary(appInfo.getName());
                break;
            case 3:
                if (selectedIndex == 0 && appInfo.getPackageName().isEmpty())
                {
                    startupAppList.set(2, new AppInfo());
                }
                else
                {
                    startupAppList.set(2, appInfo);
                }
                startupApp3Screen.setSummary(appInfo.getName());
                break;
        }
        dialog.dismiss();
        // Writes the edited list back before saving, so the stored settings and the switch's
        // enabled state reflect the new choice.
        settings.setAppList(startupAppList);
        EarphoneAssistUtils.saveSettings(activity, settings);
        connectStartAppSwitch.setEnabled(settings.getAppCount() <= 0 ? false : true);
    }

    /**
     * The not-selected entry comes first only where clearing cannot leave a gap: slot 1 when slot
     * 2 is empty, slot 2 when slot 3 is empty, and slot 3 always. Every launcher activity whose
     * package is not in the other two slots follows it. Example: slot 1, slot 2 empty, launchers
     * X, Y, Z, current Y, slot 3 holding Z gives [none, X, Y] and returns 2; with no match it
     * returns 0.
     */
    private int buildAppList(int selectAppNo, AppInfo selectedApp, AppInfo otherApp, AppInfo extraApp)
    {
        int a_selectNo = 0;
        PackageManager pkManager = activity.getPackageManager();
        appItems = new ArrayList<>();
        String packageName = activity.getPackageName();

        if ((selectAppNo == 1 && otherApp.getName().isEmpty())
                || (selectAppNo == 2 && extraApp.getName().isEmpty())
                || (selectAppNo == 3))
        {
            ChooserItem d = new ChooserItem();
            AppInfo appInfo = new AppInfo(getResources().getString(AppStrings.notSelected),"", "");
            d.setAppInfo(appInfo);
            if (selectedApp.getPackageName().isEmpty())
            {
                d.setSelected(true);
            }
            appItems.add(d);
        }
        for (ResolveInfo info : launcherActivities)
        {
            ApplicationInfo inf = info.activityInfo.applicationInfo;
            if (!inf.packageName.equals(otherApp.getPackageName())
                    && !inf.packageName.equals(extraApp.getPackageName()))
            {
                String appName = (inf.loadLabel(pkManager)).toString();
                ChooserItem d = new ChooserItem();
                d.setThumbnail(EarphoneAssistUtils.drawableToBitmap
                        (activity, inf.loadIcon(pkManager)));

                d.setAppInfo(new AppInfo(appName, inf.packageName, info.activityInfo.name));
                if (inf.packageName.equals(selectedApp.getPackageName()))
                {
                    d.setSelected(true);
                    // The size before the add is the index this item gets.
                    a_selectNo = appItems.size();
                }
                appItems.add(d);
            }
        }
        return a_selectNo;
    }

    public void setListener(ChooserCallback listener)
    {
        this.listener = listener;
    }

    // Implementation of AppDialog.ConfirmDialogListener.
    @Override
    public void onDialogPositive(String tag, boolean isChecked)
    {
        Intent intent;
        ActivityResultLauncher<Intent> launcher;

        switch (tag)
        {
            case usageAccessTag:
                intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                launcher = usageAccessLauncher;
                break;
            case usageFailedTag:
                connectStartAppSwitch.setChecked(false);
                if (listener != null)
                {
                    listener.setRequestingPermission(false);
                }
                return;
            case postNotifAlwaysDeniedTag:
                connectStartAppSwitch.setChecked(false);
                // getActivity is null once the fragment is detached; no settings screen opens in
                // that case.
                Activity activity = getActivity();
                if (activity != null)
                {
                    if (listener != null)
                    {
                        listener.setRequestingPermission(true);
                    }
                    // Open app settings so user can enable notifications manually.
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI tells the detail settings screen which app to show.
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    launcher = notificationSettingsLauncher;
                    break;
                }
                return;
            default:
                return;
        }
        launcher.launch(intent);
    }

    // Implementation of AppDialog.ConfirmDialogListener.
    @Override
    public void onDialogNegative(String tag, boolean isChecked)
    {
        // Cancelling usage access unchecks the switch and ends the request. The notification
        // dialogs only uncheck the switch and return before the listener is told.
        switch (tag)
        {
            case usageAccessTag:
                connectStartAppSwitch.setChecked(false);
                break;
            case postNotifAlwaysDeniedTag:
            case postNotifDeniedTag:
                connectStartAppSwitch.setChecked(false);
                return;
        }
        if (listener != null)
        {
            listener.setRequestingPermission(false);
        }
    }

    // Implementation of AppDialog.ConfirmDialogListener.
    @Override
    public void onCancelled(String tag)
    {
    }

    // Asks the user to grant usage access in the settings screen.
    private void showUsageAccessDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();

        args.putInt("IconRid", viewIds.getIconResId());
        args.putString("title", getString(viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.usageAccessMessage));
        args.putString("positive", getString(AppStrings.openSettings));
        args.putString("negative", getString(AppStrings.cancel));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        // Not cancelable, so the user must press a button, and that button's handler resets or
        // continues the flow.
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), usageAccessTag);
    }

    // Check usage access permission again.
    private void onUsageAccessResult(ActivityResult result)
    {
        // The result code is not used; the permission is checked again directly, and only a grant
        // turns the stored flag on.
        if (!EarphoneAssistUtils.hasUsageStatsPermission(activity))
        {
            showUsageFailedDialog();
            return;
        }
        settings.setStartAppOnConnect(true);
        EarphoneAssistUtils.saveSettings(activity, settings);

        if (listener != null)
        {
            listener.onSettingsChanged();
            listener.setRequestingPermission(false);
        }
    }

    // Show dialog when usage access is still not granted.
    private void showUsageFailedDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();

        args.putInt("IconRid", viewIds.getIconResId());
        args.putString("title", getString(viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.usageFailedMessage));
        args.putString("positive", getString(AppStrings.close));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), usageFailedTag);
    }

    // Called when returning from the app detail settings.
    private void onNotificationSettingsResult(ActivityResult result)
    {
        // Ends the request mark set before the detail settings opened; the switch was already
        // unchecked.
        if (listener != null)
        {
            listener.setRequestingPermission(false);
        }
    }

    private void showWaitDialog()
    {
        // A new dialog is created on each load and the field points at the latest one.
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);
        waitDialog.show(getParentFragmentManager(), waitTag);
    }

    /**
     * Grant state is read from hasNotificationPermission, not from the map values. On grant, usage
     * access is requested next if missing; otherwise the flag is stored. On denial, a true
     * rationale result means the user can still be asked, so a short notice is shown. A false
     * result after a denial means no prompt will appear, so the dialog offers to open app
     * settings.
     */
    private void onPermissionResult(Map<String, Boolean> isGrantedMap)
    {
        if (isGrantedMap.containsKey(Manifest.permission.POST_NOTIFICATIONS))
        {
            boolean granted = EarphoneAssistUtils.hasNotificationPermission(activity);
            if (granted)
            {
                if (!EarphoneAssistUtils.hasUsageStatsPermission(activity))
                {
                    requestUsageAccess();
                    return;
                }
                settings.setStartAppOnConnect(true);
                EarphoneAssistUtils.saveSettings(activity, settings);
                if (listener != null)
                {
                    listener.onSettingsChanged();
                }
            }
            else
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                {
                    showDeniedDialog();
                }
                else
                {
                    showAlwaysDeniedDialog();
                }
            }
        }
    }

    // Tells the user that the notification permission was denied.
    private void showDeniedDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();

        args.putInt("IconRid", viewIds.getIconResId());
        args.putString("title", getString(viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.notificationDeniedMessage));
        // With only a negative button, closing goes through onDialogNegative, which unchecks the
        // switch.
        args.putString("negative", getString(AppStrings.close));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), postNotifDeniedTag);
    }

    // Offers to open the app settings screen to enable notifications manually.
    private void showAlwaysDeniedDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();

        args.putInt("IconRid", viewIds.getIconResId());
        args.putString("title", getString(viewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.notificationAlwaysDeniedMessage));
        // Positive opens app details through onDialogPositive; negative only unchecks the switch.
        args.putString("positive", getResources().getString(AppStrings.openSettings));
        args.putString("negative", getString(AppStrings.close));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), postNotifAlwaysDeniedTag);
    }
}
