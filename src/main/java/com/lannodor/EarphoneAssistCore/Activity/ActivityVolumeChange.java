/*
 * Shows the volume dialog over a bare layout and finishes when the dialog is dismissed. If
 * volume-button switching is enabled, it first broadcasts VolumeSetting=true to the running
 * service, whose updateVolumeSetting then turns app switching off. On destroy it broadcasts false,
 * which turns switching back on, but only when headset volumes are marked as applied.
 */
package com.lannodor.EarphoneAssistCore.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;
import app.volume.VolumeDialog;

import res.ResLayouts;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

public class ActivityVolumeChange extends AppCompatActivity
        implements VolumeDialog.DismissListener {

    private void sendVolumeSetting(boolean volumeSetting) {
        // サービスが動作中でなければ何もしない
        if (!EarphoneAssistUtils.isServiceRunning(this,ServiceEarphoneAssistant.class)) return;

        // サービスに通知
        Intent startIntent = new Intent("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_VOLUME_SETTING");
        startIntent.putExtra("VolumeSetting", volumeSetting);
        sendBroadcast(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResLayouts.activationalert);

        ChooserSettings settings = EarphoneAssistUtils.loadSettings(this);
        if (settings.isVolumeButtonEnabled()) {
            sendVolumeSetting(true);
        }

        //音量設定ダイアログ表示
        VolumeDialog dialog = new VolumeDialog();
        dialog.setCancelable(true);
        dialog.setDismissListener(this);
        dialog.show(getSupportFragmentManager(), "VolumeChane");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This checks a different condition than onCreate: switching is re-enabled only when
        // headset volumes were applied, whatever the button setting is.
        if (EarphoneAssistUtils.loadHeadsetVolumesApplied(this)) {
            sendVolumeSetting(false);
        }
    }


    @Override
    public void onDismissed(String tag) {
        finish();
    }
}
