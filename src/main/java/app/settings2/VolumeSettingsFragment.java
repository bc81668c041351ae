/*
 * Shows a preference screen for earphone volume behaviour: it loads the stored settings, shows two
 * switches and an entry that opens a per-stream volume dialog, and writes changes back through
 * EarphoneAssistUtils.saveSettings. Turning either switch on first calls
 * EarphoneAssistUtils.requestNotificationPolicy; if that returns false, the switch that asked is
 * remembered in volumeAction and a confirm dialog explains the need. The dialog's positive button
 * opens the system notification policy access settings through an activity result launcher. When
 * that screen returns, access is checked again and either the remembered setting is stored or a
 * failure dialog follows. An optional ChooserCallback hears about saved changes and whether a
 * permission request is in progress.
 */
package app.settings2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import activity.result.contract.StartActivityContract;

import app.chooser.ChooserCallback;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import dialog.AppDialog;
import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import app.earphone.assist.EarphoneAssistUtils;
import ui.AppViewIds;
import app.volume.RingtoneDialog;

/**
 * Acts as listener for both its AppDialog instances and the RingtoneDialog; the dialog tag tells
 * onDialogPositive which confirm dialog answered.
 */
public class VolumeSettingsFragment extends PreferenceFragmentCompat implements AppDialog.ConfirmDialogListener, RingtoneDialog.RingtoneCallback
{
    /**
     * Final fields with literal values are constant expressions, which is what lets the switch in
     * onDialogPositive use them as case labels.
     */
    private final String accessDialogTag = "NotifyPolicyAccessDialog";
    private final String dailedDialogTag = "NotifyPolicyDailedDialog";
    private final String volumeDialogTag = "VolumeSettingDialog";

    private SwitchPreferenceCompat changeVolumePref = null;
    private SwitchPreferenceCompat muteZeroPref = null;
    private PreferenceScreen volumeScreen = null;
    private ChooserSettings volumeSettings = null;

    private AppViewIds appViewIds = null;
    /**
     * Registered in the constructor so registration happens before the fragment is created, as the
     * activity result API requires.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> policyAccessLauncher;
    private ChooserCallback changeListener = null;
    private Activity activity = null;
    // Which switch is waiting for notification policy access
    private VolumeAction volumeAction;
    private enum VolumeAction
    {
        VolumeZero,
        VolumeChange
    }

    public VolumeSettingsFragment()
    {
        policyAccessLauncher = registerForActivityResult(new StartActivityContract(), activityResult -> onPolicyAccessResult(activityResult));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Load the preferences from an XML resource
        addPreferencesFromResource(AppXml.volumePreferences);
        // The arguments must carry an AppViewIds parcelable, since the toolbar lookup and both
        // confirm dialogs read ids from it.
        Bundle arguments = getArguments();
        assert arguments != null;
        appViewIds = arguments.getParcelable("AppViewIds");

        // Preferences must be found before listeners are bound, because binding dereferences the
        // three fields.
        findPreferences();
        bindPreferenceListeners();
    }

    private void bindPreferenceListeners()
    {
        VolumeClickListener clickListener = new VolumeClickListener();
        VolumeChangeListener changeListener = new VolumeChangeListener();

        // Only the screen entry gets the click listener; its clicks open the volume dialog.
        volumeScreen.setOnPreferenceClickListener(clickListener);
        changeVolumePref.setOnPreferenceChangeListener(changeListener);
        muteZeroPref.setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(getResources().getColor(AppColors.background));
        ViewParent parent = view.getParent();

        if (null != parent)
        {
            // Assumes the view's grandparent is a RelativeLayout that holds the toolbar; any other
            // layout type would fail the cast.
            RelativeLayout layout = (RelativeLayout) parent.getParent();

            if (null != layout)
            {
                Toolbar toolbar = layout.findViewById(appViewIds.getToolbarId());
                if (null != toolbar)
                {
                    toolbar.setNavigationIcon(AppDrawables.navigationIcon);
                    toolbar.setTitle(AppStrings.volumeSettingsTitle);
                    toolbar.setNavigationOnClickListener(navigationView -> onToolbarNavigationClick(navigationView));
                }
            }
        }

        // The activity must be set before refreshPreferences, which passes it to loadSettings.
        activity = getActivity();
        refreshPreferences();

        // Ids saved by onSaveInstanceState replace those taken from the arguments, and are applied
        // after the refresh.
        if (null != savedInstanceState)
        {
            AppViewIds storedIds = null;
            if (null != (storedIds = savedInstanceState.getParcelable("AppViewIds")))
            {
                appViewIds = storedIds;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("AppViewIds", appViewIds);
    }

    private void findPreferences()
    {
        volumeScreen = findPreference("VolumeSet");
        changeVolumePref = findPreference("ChangeVolume");
        muteZeroPref = findPreference("MusicVolumeZero");
    }

    private void refreshPreferences()
    {
        volumeSettings = EarphoneAssistUtils.loadSettings(activity);

        // The switches reflect the stored values before the volume button rule below adjusts the
        // in-memory copy.
        changeVolumePref.setChecked(volumeSettings.isChangeVolumeEnabled());
        muteZeroPref.setChecked(volumeSettings.isMusicVolumeZero());

        volumeScreen.setEnabled(volumeSettings.isChangeVolumeEnabled());

        // When the volume button is enabled, change volume is forced on in memory, its switch is
        // locked and the volume entry stays usable; the forced value is only persisted by a later
        // save.
        if (volumeSettings.isVolumeButtonEnabled())
        {
            volumeSettings.setChangeVolumeEnabled(true);
            changeVolumePref.setEnabled(false);
            volumeScreen.setEnabled(true);
        }
        else
        {
            changeVolumePref.setEnabled(true);
            volumeScreen.setEnabled(volumeSettings.isChangeVolumeEnabled());
        }
    }

    private void requestPolicyAccess()
    {
        if (null != changeListener)
        {
            // The flag is raised before the version check, so the branch below must lower it again
            // on older platforms.
            changeListener.setRequestingPermission(true);
        }

        // Notification policy access exists from API 23 (M); below that no dialog is shown and the
        // request ends at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            showAccessDialog();
        }
        else
        {
            if (null != changeListener)
            {
                changeListener.setRequestingPermission(false);
            }
        }
    }

    public void setChangeListener(ChooserCallback changeListener)
    {
        this.changeListener = changeListener;
    }

    private void showAccessDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", appViewIds.getIconResId());
        args.putString("title", getString(appViewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.policyAccessMessage));
        args.putString("positive", getString(AppStrings.policyAccessPositive));
        args.putString("negative", getString(AppStrings.policyAccessNegative));
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        // Not cancelable, so the dialog ends only through its positive or negative button.
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), accessDialogTag);
    }

    private void onToolbarNavigationClick(View view)
    {
        getParentFragmentManager().popBackStack();
    }

    private void showDailedDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", appViewIds.getIconResId());
        args.putString("title", getString(appViewIds.getTitleResId()));
        args.putString("message", getString(AppStrings.policyFailedMessage));
        args.putString("positive", getString(AppStrings.policyFailedPositive));
        // The failure dialog sets no negative label, so its positive button is the way it is
        // closed.
        args.putBoolean("show_again", false);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), dailedDialogTag);
    }

    /**
     * The result code is ignored; access is judged only by checking the policy again after the
     * settings screen returns.
     */
    private void onPolicyAccessResult(androidx.activity.result.ActivityResult activityResult)
    {
        if (!EarphoneAssistUtils.requestNotificationPolicy(activity))
        {
            // On failure the in-progress flag stays raised until the failure dialog is confirmed.
            showDailedDialog();
        }
        else
        {
            // Stores only the setting whose switch started the request, then saves and notifies
            // just as a direct change would.
            if (volumeAction == VolumeAction.VolumeZero)
            {
                volumeSettings.setMusicVolumeZero(true);
            }
            else
            {
                volumeSettings.setChangeVolumeEnabled(true);
                volumeScreen.setEnabled(volumeSettings.isChangeVolumeEnabled());
            }

            EarphoneAssistUtils.saveSettings(activity, volumeSettings);

            if (null != changeListener)
            {
                changeListener.onSettingsChanged();
                changeListener.setRequestingPermission(false);
            }
        }
    }

    @Override
    public void onDialogPositive(String tag, boolean show_again)
    {
        switch (tag)
        {
            case accessDialogTag:

                // The version check repeats the guard from requestPolicyAccess, since the settings
                // action only exists from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    policyAccessLauncher.launch(intent);
                }
                break;

            case dailedDialogTag:

                // Reverts the switch that asked; setChecked does not invoke the change listener,
                // and the stored value was never set true on this path, so nothing needs saving.
                if (volumeAction == VolumeAction.VolumeZero)
                {
                    muteZeroPref.setChecked(false);
                }
                else changeVolumePref.setChecked(false);

                if (null != changeListener)
                {
                    changeListener.setRequestingPermission(false);
                }
                break;
        }
    }

    @Override
    public void onDialogNegative(String tag, boolean show_again)
    {
        // The tag is not checked, so a negative answer from any dialog reverts the switch named by
        // volumeAction and ends the request.
        if (volumeAction == VolumeAction.VolumeZero)
        {
            muteZeroPref.setChecked(false);
        }
        else changeVolumePref.setChecked(false);

        if (null != changeListener)
        {
            changeListener.setRequestingPermission(false);
        }
    }

    @Override
    public void onCancelled(String tag) { }

    private void showVolumeDialog()
    {
        Bundle args = new Bundle();
        RingtoneDialog dialog = new RingtoneDialog();
        args.putString("Title", getResources().getString(AppStrings.volumeDialogTitle));
        // The dialog gets both the current stream volumes and the device maxima; its choice comes
        // back through onConfirmed.
        args.putParcelable("StreamVolume", volumeSettings.getStreamVolume());
        args.putParcelable("StreamVolumeMax", EarphoneAssistUtils.getMaxVolumes(activity));
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setCallback(this);
        dialog.show(getParentFragmentManager(), volumeDialogTag);
    }

    @Override
    public void onConfirmed(String tag, ChooserItemLayout item)
    {
        // Saves the chosen volumes but does not notify changeListener, unlike switch changes.
        volumeSettings.setStreamVolume(item);
        EarphoneAssistUtils.saveSettings(activity, volumeSettings);
    }

    private class VolumeClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Guards against the listener being attached to another preference; the click counts
            // as handled either way.
            if (preference.equals(volumeScreen))
            {
                showVolumeDialog();
            }
            return true;
        }
    }

    private class VolumeChangeListener implements Preference.OnPreferenceChangeListener
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (preference.equals(muteZeroPref))
            {
                // Only turning mute on needs policy access; turning it off falls through and is
                // saved directly.
                if (Boolean.parseBoolean(newValue.toString()))
                {
                    if (!EarphoneAssistUtils.requestNotificationPolicy(activity))
                    {
                        volumeAction = VolumeAction.VolumeZero;
                        requestPolicyAccess();
                        // Returning true lets the switch show on while the stored value stays
                        // unchanged until access is granted, for example true requested with
                        // access missing leaves isMusicVolumeZero false.
                        return true;
                    }
                }

                volumeSettings.setMusicVolumeZero(Boolean.parseBoolean(newValue.toString()));
            }

            if (preference.equals(changeVolumePref))
            {
                boolean enabled = Boolean.parseBoolean(newValue.toString());
                if (enabled)
                {
                    if (!EarphoneAssistUtils.requestNotificationPolicy(activity))
                    {
                        volumeAction = VolumeAction.VolumeChange;
                        requestPolicyAccess();
                        return true;
                    }
                }

                volumeSettings.setChangeVolumeEnabled(enabled);
                // The volume entry follows the switch, so turning change volume off also disables
                // the volume dialog entry.
                volumeScreen.setEnabled(volumeSettings.isChangeVolumeEnabled());
            }

            // Reached for every change that was not deferred for access, so each completed switch
            // change is saved and reported once.
            EarphoneAssistUtils.saveSettings(activity, volumeSettings);

            if (null != changeListener)
            {
                changeListener.onSettingsChanged();
            }
            return true;
        }
    }
}
