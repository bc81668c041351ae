/*
 * Lets the user turn the exec and quit dialogs on or off. Each switch shows "show" while storage
 * keeps the opposite "hidden" flag. onCreatePreferences inflates the XML, reads the app bar view
 * IDs from the arguments, binds both switches and attaches one shared listener. onViewCreated then
 * styles the view, wires the toolbar back button and loads the stored flags into the switches.
 * Each toggle is written straight to storage, and the view IDs are saved with instance state so a
 * recreated fragment can still find its toolbar.
 */
package app.settings2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import ui.AppViewIds;
import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.AppXml;
import app.earphone.assist.EarphoneAssistUtils;

//
// Fragment displaying exec/quit dialog settings
//

public class ExecQuitPreferencesFragment extends PreferenceFragmentCompat {
    //
    // Dialog preference switches
    //
    private SwitchPreferenceCompat execDialogSwitch = null;
    private SwitchPreferenceCompat quitDialogSwitch = null;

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
    // DialogSwitchListener (Preference listener)
    //
    private class DialogSwitchListener
            implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            // One listener serves both switches, so the preference object decides which flag to
            // write. newValue arrives as a Boolean and is parsed through its string form.
            if (pref.equals(execDialogSwitch)) {
                // The switch means "show" but storage holds "hidden", so the value is negated:
                // turning the switch on (true) saves hidden = false.
                EarphoneAssistUtils.saveExecDialogHidden(activity,
                        !Boolean.parseBoolean(newValue.toString()));
            }
            if (pref.equals(quitDialogSwitch)) {
                EarphoneAssistUtils.saveQuitDialogHidden(activity,
                        !Boolean.parseBoolean(newValue.toString()));
            }
            // Returning true lets the switch keep its new checked state; false would put the old
            // state back on screen.
            return true;
        }
    }

    //
    // Bind preferences
    //
    private void bindPreferences() {
        // findPreference returns null for a key that is not in the inflated dialogSettings XML, so
        // these keys must match that resource.
        execDialogSwitch = findPreference("ShowExecDialog");
        quitDialogSwitch = findPreference("ShowQuitDialog");
    }

    //
    // Update current state
    //
    private void updatePreferenceStates() {
        // Negates the stored hidden flags back into "show", the same sense the listener writes. A
        // setChecked call from code does not run the change listener, so this does not write
        // anything back.
        execDialogSwitch.setChecked(!EarphoneAssistUtils.loadExecDialogHidden(activity));
        quitDialogSwitch.setChecked(!EarphoneAssistUtils.loadQuitDialogHidden(activity));
    }

    //
    // Set up preference listeners
    //
    private void setupPreferenceListeners() {
        // A single instance is shared because the listener tells the switches apart by identity.
        DialogSwitchListener listener = new DialogSwitchListener();
        execDialogSwitch.setOnPreferenceChangeListener(listener);
        quitDialogSwitch.setOnPreferenceChangeListener(listener);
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
        // Goes two levels up from the list view to the RelativeLayout host and looks up the
        // toolbar there by the ID passed in. Each null check skips the toolbar setup instead of
        // going on.
        if (viewParent != null) {
            RelativeLayout relativeLayout =
                    (RelativeLayout) viewParent.getParent();
            if (relativeLayout != null) {
                Toolbar toolbar = relativeLayout.findViewById(
                        viewIds.getToolbarId());
                if (toolbar != null) {
                    toolbar.setNavigationIcon(AppDrawables.backArrow);
                    toolbar.setTitle(AppStrings.dialogSettingsTitle);
                    toolbar.setNavigationOnClickListener(
                            navView -> onNavigateUp(navView));
                }
            }
        }
        // The activity is cached before updatePreferenceStates, which uses it as the storage
        // context.
        activity = getActivity();
        updatePreferenceStates();
        // On recreation, the saved IDs replace the ones that onCreatePreferences read from the
        // arguments.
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
        // Runs before onViewCreated, so the switches are bound and have their listener before
        // updatePreferenceStates sets their checked state.
        addPreferencesFromResource(AppXml.dialogSettings);
        Bundle bundle = getArguments();
        assert bundle != null;
        // The host must pass the view IDs as arguments under "AppViewIds". The assert only fires
        // when assertions are enabled.
        viewIds = bundle.getParcelable("AppViewIds");
        bindPreferences();
        setupPreferenceListeners();
    }
}
