package app.settings2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import ui.AppViewIds;
import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import app.earphone.assist.EarphoneAssistUtils;

//
// Fragment displaying version information
//

public class VersionInfoFragment extends PreferenceFragmentCompat {
    //
    // Version information
    //
    private PreferenceScreen versionNumberPref = null;
    private PreferenceScreen copyrightPref = null;

    //
    // App bar view IDs
    //
    private AppViewIds viewIds = null;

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
    // VersionLinkClickListener (Preference click listener)
    //
    private class VersionLinkClickListener
            implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference pref) {
            if (pref.equals(copyrightPref)) {
                // The link comes from a string resource and is opened with ACTION_VIEW, so the
                // system picks which app shows it.
                Uri uri = Uri.parse(getResources().getString(AppStrings.copyrightUrl));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            return true;
        }
    }

    //
    // Bind preferences
    //
    private void bindPreferences() {
        // Keys must match the versionInfo XML; findPreference returns null for a key that is not
        // in it.
        versionNumberPref = findPreference("VersionInfoNumber");
        copyrightPref = findPreference("VersionInfoCopyright");
    }

    //
    // Update preference summaries
    //
    private void updatePreferenceSummaries() {
        copyrightPref.setIcon(viewIds.getIconResId());
        copyrightPref.setTitle(viewIds.getTitleResId());
        copyrightPref.setSummary(viewIds.getSummaryRid());
        // The version text is read through the cached activity, so onViewCreated sets activity
        // before calling this.
        versionNumberPref.setSummary(EarphoneAssistUtils.getVersionName(activity));
    }

    //
    // Set up preference listeners
    //
    private void setupPreferenceListeners() {
        VersionLinkClickListener listener = new VersionLinkClickListener();
        copyrightPref.setOnPreferenceClickListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the view IDs across recreation; onViewCreated reads them back under the same key.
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
                    toolbar.setTitle(AppStrings.versionInfoTitle);
                    toolbar.setNavigationOnClickListener(
                            navView -> onNavigateUp(navView));
                }
            }
        }
        // The activity must be cached before updatePreferenceSummaries, which passes it to
        // getVersionName.
        activity = getActivity();
        updatePreferenceSummaries();
        if (savedInstanceState != null) {
            AppViewIds ids =
                    savedInstanceState.getParcelable("AppViewIds");
            if (ids != null) {
                viewIds = ids;
            }
        }
    }

    //
    // Callback on pre-configuration
    //
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(AppXml.versionInfo);
        Bundle bundle = getArguments();
        assert bundle != null;
        // The host must pass the view IDs under "AppViewIds". The assert only fires when
        // assertions are enabled.
        viewIds = bundle.getParcelable("AppViewIds");
        bindPreferences();
        setupPreferenceListeners();
    }
}
