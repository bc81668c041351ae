/*
 * Each broadcast becomes a scheduleCheck call on the service passed in at construction. The first
 * argument is whether a headset is now connected, and the second argument is always true here.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

/** Hands headset plugs and unplugs, and audio becoming noisy (an unplug), to the service. */
public class PlugReceiver extends BroadcastReceiver {
    private final ServiceEarphoneAssistant service;

    public PlugReceiver(ServiceEarphoneAssistant service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A "state" extra of 1 means plugged in. Any other value, or a missing extra (default
            // 0), counts as unplugged.
            service.scheduleCheck(intent.getIntExtra("state", 0) == 1, true);
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // Audio becoming noisy carries no state, so it is reported as a disconnect.
            service.scheduleCheck(false, true);
        }
    }
}
