/*
 * Splash screen that plays a frame animation while the ad-consent status is found, then runs a
 * LoadingTask on its own Thread. The task reports back through LoadingCallback, and
 * onSettingsRequested opens ActivitySetting and finishes this screen. If ConsentManager already
 * knows the status in onCreate, the flow starts immediately; otherwise onConsentStatusResolved
 * starts it. Once the flow has started, both the skip button and the back key call skip on the
 * task.
 */
package com.lannodor.EarphoneAssistant.Admob;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentStatus;
import com.lannodor.EarphoneAssistant.ActivitySetting;
import com.lannodor.EarphoneAssistant.R;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import consent.ConsentListener;
import consent.ConsentManager;
import consent.LoadingCallback;
import consent.LoadingTask;

public class Loading extends AppCompatActivity implements ConsentListener, LoadingCallback {


    private Button skipButton = null;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private LoadingTask consentTask = null;
    private Thread consentThread = null;

    /**
     * Becomes true only in startConsentFlow, after consentTask is assigned. Checking this flag
     * therefore ensures skip is never called on a null task.
     */
    private boolean consentStarted = false;

    private void startAnimation() {
        final ImageView imageView = findViewById(R.id.imageView);
        // The ImageView's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
    }

    private void startConsentFlow() {
        consentTask = new LoadingTask(this, this, consentStatus);
        consentThread = new Thread(consentTask);
        consentThread.start();
        consentStarted = true;
        // The button is made visible only once there is a task to skip.
        skipButton.setVisibility(View.VISIBLE);
    }

    private static void handleResult(final InitializationStatus result) {

    }

    private void openSettings() {
        Intent intent = new Intent(this, ActivitySetting.class);
        startActivity(intent);
        // Finishing here removes the splash screen, so going back from settings does not return to
        // it.
        finish();
    }

    @Override
    public void onConsentStatusResolved(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
        startConsentFlow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, Loading::handleResult);

        setContentView(R.layout.loading);

        startAnimation();


        skipButton = findViewById(R.id.btnSkip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks must pass: the status must be known, and the flow must have started
                // so that consentTask exists.
                if (consentStatus != ConsentStatus.UNKNOWN) {
                    if (consentStarted) {
                        consentTask.skip();
                    }
                }
            }
        });


        // consent: get the status from the consent manager.
        ConsentManager consentManager = ConsentManager.getInstance();
        // A status of UNKNOWN leaves the flow to onConsentStatusResolved.
        consentStatus = consentManager.getConsentStatus(this);
        if (consentStatus != ConsentStatus.UNKNOWN) {
            startConsentFlow();
        }


    }

    @Override
    protected void onDestroy() {

        Intent intent = getIntent();
        // The widget id extra is removed from the launching intent before the activity is torn
        // down.
        intent.removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);

        super.onDestroy();

        if (consentThread != null) {
            consentThread = null;
        }

        if (consentTask != null) {
            consentTask = null;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key skips the running task only after the flow has started. The event is handed
        // to the superclass in every case.
        if (consentStarted) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    consentTask.skip();
                    break;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onSettingsRequested() {
        openSettings();
    }
}
