/*
 * Hosts ConfirmFragment in R.id.frame_content and acts as its AssistantCallback. The fragment
 * receives the launcher icon and app name resource ids, bundled under the "AppViewIds" key. Of the
 * callbacks, only closeActivity does anything: it finishes the activity.
 */
package com.lannodor.EarphoneAssistant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ui.AppViewIds;
import ui.AssistantCallback;

import app.settings.ConfirmFragment;

public class ActivityConfirm extends AppCompatActivity implements AssistantCallback {
    @Override
    public void onServiceStopped() {

    }

    @Override
    public void openPrivacyPolicy() {

    }

    @Override
    public void setSettingMode(boolean settingMode) {

    }

    @Override
    public void setAwaitingPermission(boolean awaiting) {

    }

    @Override
    public void closeActivity() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recconfirm);

        // This runs only on first creation. When savedInstanceState is non-null the activity is
        // being recreated, so the fragment is not built a second time.
        if (savedInstanceState == null) {
            AppViewIds viewIds = new AppViewIds();
            viewIds.setIconId(R.mipmap.ic_launcher);
            viewIds.setAppNameId(R.string.app_name);

            Bundle bundle = new Bundle();
            bundle.putParcelable("AppViewIds", viewIds);

            ConfirmFragment fragment = new ConfirmFragment();
            fragment.setArguments(bundle);
            fragment.setCallback(this);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_content, fragment)
                    .commit();
        }
    }

}
