/*
 * Runs the settings screen. It places EarphoneSettingsFragment in R.id.frame_content, serves as
 * that fragment's AssistantCallback, and drives the ad-consent flow through ConsentManager and a
 * ConsentTask on its own Thread. If the status read in onCreate is already known, the task starts
 * at once. Otherwise onConsentStatusResolved supplies the status, broadcasts it and then starts
 * the task. Lifecycle callbacks forward pause, resume, refresh and destroy to the task. While the
 * earphone service runs, onResume and onPause call the fragment's startAssistantService with true
 * or false. The flags settingMode and awaitingPermission, set by the fragment, gate the onPause call.
 */
package com.lannodor.EarphoneAssistant;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ui.AppViewIds;
import ui.AssistantCallback;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.earphone.assist.EarphoneAssistUtils;
import app.settings.EarphoneSettingsFragment;

import consent.ConsentListener;
import consent.ConsentManager;
import consent.ConsentTask;

public class ActivitySetting extends AppCompatActivity implements AssistantCallback, ConsentListener {

    /**
     * Kept so that onPause and onResume can reach the fragment. Both check it for null before use.
     */
    private EarphoneSettingsFragment settingsFragment = null;

    private ConsentManager consentManager = null;
    private Thread consentThread = null;
    /**
     * Stays UNKNOWN until ConsentManager reports a status in onCreate or onConsentStatusResolved
     * delivers one. Every new ConsentTask is built with this value.
     */
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Null until startConsentTask runs, and set back to null in onDestroy. Every caller checks for
     * null first.
     */
    private ConsentTask consentTask = null;
    private ConsentForm consentForm = null;


    /**
     * Becomes true after the first onResume that has a fragment. Later resumes therefore skip the
     * hasPolicyError query.
     */
    private boolean policyErrorShown = false;
    /**
     * Starts true and is changed only through the setSettingMode callback.
     */
    private boolean settingMode = true;
    private boolean awaitingPermission = false;

    /**
     * Each call builds a new ConsentTask with the current consentStatus and runs it on a new
     * Thread. The fields then refer to the newest task and thread.
     */
    private void startConsentTask() {

        consentTask = new ConsentTask(this, consentStatus);
        consentThread = new Thread(consentTask);
        consentThread.start();

    }

    private void showConsentForm() {
        // The listener records the status chosen in the closed form in ConsentInformation. It also
        // hands that status to the running task and refreshes the task, so the task works with the
        // user's new choice.
        consentForm = consentManager.createConsentForm(ActivitySetting.this, new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                ConsentInformation.getInstance(ActivitySetting.this).setConsentStatus(consentStatus);
                if (consentTask != null) {
                    consentTask.setConsentStatus(consentStatus);
                    consentTask.refresh();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Form errors are handed to ConsentManager.handleFormError, with null as the
                // second argument.
                ConsentManager.handleFormError(ActivitySetting.this, null);
            }

            @Override
            public void onConsentFormLoaded() {
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {

            }
        }, null);


        // Only a form that createConsentForm actually returned is acted on.
        if (consentForm != null) {
            consentForm.load();
        }
    }


    @Override
    public void onConsentStatusResolved(ConsentStatus consentStatus) {
        // The status is stored before the broadcast and before the task starts, so the new
        // ConsentTask is built with this resolved value rather than UNKNOWN.
        this.consentStatus = consentStatus;
        Intent broadcastIntent = new Intent("com.example.ConsentStatusUtil.getConsentStatus");
        // Receivers read the status from the "extraConsent" extra.
        broadcastIntent.putExtra("extraConsent", consentStatus);
        sendBroadcast(broadcastIntent);
        startConsentTask();
    }


    @Override
    public void setAwaitingPermission(boolean awaiting) {
        this.awaitingPermission = awaiting;
    }

    @Override
    public void openPrivacyPolicy() {
        Uri pp = Uri.parse(getString(R.string.url_privacy_policy));
        Intent intent = new Intent(Intent.ACTION_VIEW, pp);
        startActivity(intent);
    }

    @Override
    public void onServiceStopped() {

    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public void dismissActivity() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // Runs on API 28 and above only. The status bar is tinted primary_dark in night mode only,
        // while the navigation bar call runs in both modes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (EarphoneAssistUtils.isNightUiMode(configuration)) {
                EarphoneAssistUtils.setStatusBarColorRes(this, R.color.primary_dark);
            }
            EarphoneAssistUtils.applyNavigationBarColor(this,false);
        }

        // After a configuration change the running task, if any, is refreshed.
        if (consentTask!=null){
            consentTask.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (EarphoneAssistUtils.isNightMode(this)) {
                EarphoneAssistUtils.setStatusBarColorRes(this, R.color.primary_dark);
            }
            EarphoneAssistUtils.applyNavigationBarColor(this,false);
        }


        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        AppViewIds viewIds = new AppViewIds();
        viewIds.setIconId(R.mipmap.ic_launcher);
        viewIds.setAppNameId(R.string.app_name);
        viewIds.setCopyrightId(R.string.copyright);
        viewIds.setToolbarId(R.id.toolbar);

        // The bundle is given the activity's class loader so that the AppViewIds parcelable can be
        // read back from it.
        Bundle bundle = new Bundle(getClassLoader());
        bundle.putParcelable("AppViewIds", viewIds);

        settingsFragment = new EarphoneSettingsFragment();
        settingsFragment.setArguments(bundle);
        settingsFragment.setCallback(this);
        // The fragment's simple class name is passed along with the container id and the fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_content, settingsFragment, EarphoneSettingsFragment.class.getSimpleName())
                .commit();


        consentManager = ConsentManager.getInstance();
        // A status of UNKNOWN defers the task until onConsentStatusResolved is called.
        consentStatus = consentManager.getConsentStatus(this);


        if (consentStatus != ConsentStatus.UNKNOWN) {
            startConsentTask();
        }



    }


    @Override
    protected void onDestroy() {

        // The task is destroyed and cleared before super.onDestroy. The thread field is only
        // cleared afterwards.
        if (consentTask != null) {
            consentTask.destroy();
            consentTask = null;
        }

        super.onDestroy();
        if (consentThread != null) {
            consentThread = null;
        }


    }

    @Override
    protected void onPause() {

        if (consentTask != null) {
            // The task is paused before super.onPause and resumed after super.onResume.
            consentTask.pause();
        }

        super.onPause();

        // The call is made only if the service is running in setting mode and no access screen is
        // open. It uses startAssistantService(false, false); onResume makes the matching call with
        // true.
        if (EarphoneAssistUtils.isAssistantServiceRunning(this) && settingMode && !awaitingPermission) {
            if (settingsFragment != null)
                settingsFragment.startAssistantService(false, false);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (consentTask != null) {
            consentTask.resume();
        }

        if (EarphoneAssistUtils.isAssistantServiceRunning(this)) {
            if (settingsFragment != null)
                settingsFragment.startAssistantService(true, false);
        }

        // the policy error entry is offered only once per activity instance
        if (!policyErrorShown && settingsFragment != null) {

            if (consentManager.hasPolicyError(this)) {
                // The tap action opens the consent form, so the user can answer the policy error
                // from the settings list.
                settingsFragment.addPreference(R.drawable.ic_admob, getString(R.string.admod_policy_error_title), getString(R.string.admod_policy_error_summary), () -> ActivitySetting.this.showConsentForm());

            }

            policyErrorShown = true;
        }
    }

}
