/*
 * Handles the actions attached to the service's notifications. The start-app and full-screen
 * actions launch the app whose list index is in extra.APPLICATION_ID, saving that index when
 * volume-button switching is on. Both then fall through to the cancel case, which removes the
 * notification whose id is in extra.NOTIFICATION_ID.
 */
package com.lannodor.EarphoneAssistCore.Activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.chooser.AppInfo;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;

import res.ResLayouts;

import java.util.List;

public class ActivityAppFullScreenExec extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResLayouts.activationalert);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (action == null)
            return;

        switch (action) {
        case "com.lannodor.EarphoneAssistCore.action.NOTIFICATION_STARTAPP":
        case "com.lannodor.EarphoneAssistCore.action.NOTIFICATION_FULLSCREEN":
            // The -1 default means a missing index skips the launch, but control still falls
            // through to cancel the notification.
            int which = intent.getIntExtra("extra.APPLICATION_ID", -1);
            if (which >= 0) {
                ChooserSettings settings = EarphoneAssistUtils.loadSettings(this);
                List<AppInfo> apps = settings.getAppList();

                //アイコン表示モードなら、状態を保存する
                if (settings.isVolumeButtonEnabled())
                    EarphoneAssistUtils.saveAppIndex(this, which);

                // アプリの起動
                EarphoneAssistUtils.launchActivity(this, apps.get(which), which);
            }
            // 起動後、通知の取り消しへ続ける
        case "com.lannodor.EarphoneAssistCore.action.NOTIFICATION_CANCEL":
            // The same variable is reused for the notification id. A missing id (-1) leaves the
            // notifications untouched.
            which = intent.getIntExtra("extra.NOTIFICATION_ID", -1);
            if (which >= 0) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(which);
            }
            break;
        }

        finish();
    }

}
