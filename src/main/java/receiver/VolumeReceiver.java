package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.earphone.assist.EarphoneAssistUtils;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

/**
 * While app switching is on, hands a volume change to the service: key code 1 when the level went
 * up, 2 when it went down, 0 when it stayed, with the stream that changed.
 */
public class VolumeReceiver extends BroadcastReceiver {
    private final ServiceEarphoneAssistant service;

    public VolumeReceiver(ServiceEarphoneAssistant service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())
                || !EarphoneAssistUtils.loadSettings(context).isVolumeButtonEnabled()) {
            return;
        }
        int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
        int previous = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", value);
        int keyCode = value > previous ? 1 : value < previous ? 2 : 0;
        service.scheduleSwitch(keyCode, intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1));
    }
}
