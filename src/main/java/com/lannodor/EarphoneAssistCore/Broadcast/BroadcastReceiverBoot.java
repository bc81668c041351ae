/*
 * Brings the assistant service back after a restart broadcast, a boot or a package update. RESTART
 * and BOOT_COMPLETED act only when the stored restart-pending flag is set; the service sets that
 * flag in onDestroy when no stop was requested. A package replace also replays a headset-connected
 * event if the headset was stored as connected, and it removes shortcuts in every case.
 */
package com.lannodor.EarphoneAssistCore.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.earphone.assist.EarphoneAssistUtils;

import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

//アプリ更新時に起動する／端末スタート時に起動する
public class BroadcastReceiverBoot extends BroadcastReceiver {
    /**
     * Holds the context of the current onReceive call, so that sendHeadsetEvent can build its
     * intent without taking a parameter.
     */
    private Context context;

    private void sendHeadsetEvent() {
        Intent startIntent = new Intent(context, ServiceEarphoneAssistant.class);
        // These extras follow the service's HEADSET_PLUG path: Connected=true leads to
        // scheduleCheck scheduling a volume-set tick. AppStart=false makes handleHeadsetConnected
        // only re-register the plug receiver and re-enable switching. It launches no app and
        // changes no volume.
        startIntent.putExtra("Event", "android.intent.action.HEADSET_PLUG");
        startIntent.putExtra("Connected", true);
        startIntent.putExtra("AppStart", false);
        EarphoneAssistUtils.startServiceCompat(context, startIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
        // RESTART is the broadcast used by the service's scheduled restart. It starts a fresh
        // session only while the restart flag is still set.
        case "com.lannodor.EarphoneAssistCore.action.RESTART": {
            if (EarphoneAssistUtils.loadRestartPending(context)) {
                Intent startIntent = new Intent(context, ServiceEarphoneAssistant.class);
                // The "New" event makes the service run startAssist.
                startIntent.putExtra("Event", "New");
                EarphoneAssistUtils.startServiceCompat(context, startIntent);
            }
            break;
        }
        // After an update, the stored headset state decides the path. If connected, a plug event
        // is replayed directly; otherwise the regular assistant start is scheduled.
        case "android.intent.action.MY_PACKAGE_REPLACED": {
            // フラグがある場合のみ実行
            if (EarphoneAssistUtils.loadRestartPending(context)) {
                // 接続イベントをサービスに送る
                if (EarphoneAssistUtils.loadHeadsetConnected(context)) {
                    sendHeadsetEvent();
                } else {
                    // スケジュール
                    EarphoneAssistUtils.startAssistantService(context);
                }
            }

            // ショートカットを削除する
            EarphoneAssistUtils.removeShortcuts(context);
            break;
        }
        // At boot no headset event is replayed; only the assistant start is scheduled, and only if
        // a restart is pending.
        case "android.intent.action.BOOT_COMPLETED": {
            // フラグがある場合のみ実行
            if (EarphoneAssistUtils.loadRestartPending(context)) {
                // スケジュール
                EarphoneAssistUtils.startAssistantService(context);
            }
            break;
        }
        }
    }
}
