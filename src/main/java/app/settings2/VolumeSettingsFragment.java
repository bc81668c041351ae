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
import androidx.preference.g_2;

import app.chooser.ChooserCallback;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import dialog.AppDialog;
import resources.AppColors;
import resources.AppDrawables;
import resources.AppStrings;
import resources.AppXml;
import app.earphone.assist.EarphoneAssistUtils;
import views.AppViewIds;
import app.volume.RingtoneDialog;

public class VolumeSettingsFragment extends g_2 implements AppDialog.ConfirmDialogListener, RingtoneDialog.RingtoneCallback
{
    private final String accessDialogTag = "NotifyPolicyAccessDialog";
    private final String dailedDialogTag = "NotifyPolicyDailedDialog";
    private final String volumeDialogTag = "VolumeSettingDialog";

    private SwitchPreferenceCompat changeVolumePref = null;
    private SwitchPreferenceCompat muteZeroPref = null;
    private PreferenceScreen volumeScreen = null;
    private ChooserSettings volumeSettings = null;

    private AppViewIds appViewIds = null;
    androidx.activity.result.c_2<Intent> policyAccessLauncher;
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
        policyAccessLauncher = F1(new d.c_2(), activityResult -> onPolicyAccessResult(activityResult));
    }

    @Override
    public void o2(Bundle savedInstanceState, String rootKey)
    {
        // Load the preferences from an XML resource
        f2(AppXml.volumePreferences);
        Bundle arguments = H();
        assert arguments != null;
        appViewIds = arguments.getParcelable("AppViewIds");

        findPreferences();
        bindPreferenceListeners();
    }

    private void bindPreferenceListeners()
    {
        VolumeClickListener clickListener = new VolumeClickListener();
        VolumeChangeListener changeListener = new VolumeChangeListener();

        volumeScreen.u0(clickListener);
        changeVolumePref.t0(changeListener);
        muteZeroPref.t0(changeListener);
    }

    @Override
    public void e1(View view, Bundle savedInstanceState)
    {
        super.e1(view, savedInstanceState);

        view.setBackgroundColor(d0().getColor(AppColors.settingsBackground));
        ViewParent parent = view.getParent();

        if (null != parent)
        {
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

        activity = B();
        refreshPreferences();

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
    public void b1(Bundle outState)
    {
        super.b1(outState);
        outState.putParcelable("AppViewIds", appViewIds);
    }

    private void findPreferences()
    {
        volumeScreen = (PreferenceScreen) g("VolumeSet");
        changeVolumePref = (SwitchPreferenceCompat) g("ChangeVolume");
        muteZeroPref = (SwitchPreferenceCompat) g("MusicVolumeZero");
    }

    private void refreshPreferences()
    {
        volumeSettings = EarphoneAssistUtils.loadSettings(activity);

        changeVolumePref.H0(volumeSettings.isEnabled());
        muteZeroPref.H0(volumeSettings.isExpanded());

        volumeScreen.m0(volumeSettings.isEnabled());

        if (volumeSettings.isShowIcons())
        {
            volumeSettings.setEnabled(true);
            changeVolumePref.m0(false);
            volumeScreen.m0(true);
        }
        else
        {
            changeVolumePref.m0(true);
            volumeScreen.m0(volumeSettings.isEnabled());
        }
    }

    private void requestPolicyAccess()
    {
        if (null != changeListener)
        {
            changeListener.onSelectionChanged(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            showAccessDialog();
        }
        else
        {
            if (null != changeListener)
            {
                changeListener.onSelectionChanged(false);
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
        args.putInt("IconRid", appViewIds.getIconRid());
        args.putString("title", j0(appViewIds.getTitleRid()));
        args.putString("message", j0(AppStrings.policyAccessMessage));
        args.putString("positive", j0(AppStrings.policyAccessPositive));
        args.putString("negative", j0(AppStrings.policyAccessNegative));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setListener(this);
        dialog.s2(X(), accessDialogTag);
    }

    private void onToolbarNavigationClick(View view)
    {
        X().T0();
    }

    private void showDailedDialog()
    {
        Bundle args = new Bundle();
        AppDialog dialog = new AppDialog();
        args.putInt("IconRid", appViewIds.getIconRid());
        args.putString("title", j0(appViewIds.getTitleRid()));
        args.putString("message", j0(AppStrings.policyFailedMessage));
        args.putString("positive", j0(AppStrings.policyFailedPositive));
        args.putBoolean("show_again", false);
        dialog.R1(args);
        dialog.p2(false);
        dialog.setListener(this);
        dialog.s2(X(), dailedDialogTag);
    }

    private void onPolicyAccessResult(androidx.activity.result.a_2 activityResult)
    {
        if (!EarphoneAssistUtils.requestNotificationPolicy(activity))
        {
            showDailedDialog();
        }
        else
        {
            if (volumeAction == VolumeAction.VolumeZero)
            {
                volumeSettings.setExpanded(true);
            }
            else
            {
                volumeSettings.setEnabled(true);
                volumeScreen.m0(volumeSettings.isEnabled());
            }

            EarphoneAssistUtils.saveSettings(activity, volumeSettings);

            if (null != changeListener)
            {
                changeListener.onDismiss();
                changeListener.onSelectionChanged(false);
            }
        }
    }

    @Override
    public void onPositive(String tag, boolean show_again)
    {
        switch (tag)
        {
            case accessDialogTag:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    policyAccessLauncher.a(intent);
                }
                break;

            case dailedDialogTag:

                if (volumeAction == VolumeAction.VolumeZero)
                {
                    muteZeroPref.H0(false);
                }
                else changeVolumePref.H0(false);

                if (null != changeListener)
                {
                    changeListener.onSelectionChanged(false);
                }
                break;
        }
    }

    @Override
    public void onNegative(String tag, boolean show_again)
    {
        if (volumeAction == VolumeAction.VolumeZero)
        {
            muteZeroPref.H0(false);
        }
        else changeVolumePref.H0(false);

        if (null != changeListener)
        {
            changeListener.onSelectionChanged(false);
        }
    }

    @Override
    public void onCancelled(String tag) { }

    private void showVolumeDialog()
    {
        Bundle args = new Bundle();
        RingtoneDialog dialog = new RingtoneDialog();
        args.putString("Title", d0().getString(AppStrings.volumeDialogTitle));
        args.putParcelable("StreamVolume", volumeSettings.getStreamVolume());
        args.putParcelable("StreamVolumeMax", EarphoneAssistUtils.getMaxVolumes(activity));
        dialog.R1(args);
        dialog.p2(false);
        dialog.setListener(this);
        dialog.s2(X(), volumeDialogTag);
    }

    @Override
    public void onConfirmed(String tag, ChooserItemLayout item)
    {
        volumeSettings.setLayout(item);
        EarphoneAssistUtils.saveSettings(activity, volumeSettings);
    }

    private class VolumeClickListener implements Preference.e_2
    {
        @Override
        public boolean a(Preference preference)
        {
            if (preference.equals(volumeScreen))
            {
                showVolumeDialog();
            }
            return true;
        }
    }

    private class VolumeChangeListener implements Preference.d_2
    {
        @Override
        public boolean a(Preference preference, Object newValue)
        {
            if (preference.equals(muteZeroPref))
            {
                if (Boolean.parseBoolean(newValue.toString()))
                {
                    if (!EarphoneAssistUtils.requestNotificationPolicy(activity))
                    {
                        volumeAction = VolumeAction.VolumeZero;
                        requestPolicyAccess();
                        return true;
                    }
                }

                volumeSettings.setExpanded(Boolean.parseBoolean(newValue.toString()));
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

                volumeSettings.setEnabled(enabled);
                volumeScreen.m0(volumeSettings.isEnabled());
            }

            EarphoneAssistUtils.saveSettings(activity, volumeSettings);

            if (null != changeListener)
            {
                changeListener.onDismiss();
            }
            return true;
        }
    }
}
