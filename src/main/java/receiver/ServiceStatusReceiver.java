/*
 * The destroy action, sent by ConfirmFragment, becomes requestStop(). The volume-setting action
 * passes the whole intent to the service, which reads its extras. Any other action is ignored.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

/** Hands the app's stop and volume-setting requests to the service. */
public class ServiceStatusReceiver extends BroadcastReceiver {
    private final ServiceEarphoneAssistant service;

    public ServiceStatusReceiver(ServiceEarphoneAssistant service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY".equals(action)) {
            service.requestStop();
        } else if ("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_VOLUME_SETTING".equals(action)) {
            service.updateVolumeSetting(intent);
        }
    }
}
