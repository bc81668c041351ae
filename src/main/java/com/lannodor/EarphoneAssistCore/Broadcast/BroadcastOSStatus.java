package com.lannodor.EarphoneAssistCore.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.earphone.assist.EarphoneAssistUtils;

/**
 * Keeps the no-headset volume profile up to date while the app is not adjusting volumes itself, and
 * clears the display flag at shutdown so that a boot does not replay a connection.
 */
public class BroadcastOSStatus extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
            if (!EarphoneAssistUtils.isVolumeAdjusting()) {
                EarphoneAssistUtils.saveVolumesIfNoHeadset(context);
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            EarphoneAssistUtils.saveHeadsetConnected(context, false);
        }
    }
}
