/*
 * Launches the first app of the saved chooser list and finishes at once. If volume-button
 * switching is enabled, index 0 is saved first, so the service's next switch counts from this app.
 * The list must hold at least one entry.
 */
package com.lannodor.EarphoneAssistCore.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.chooser.AppInfo;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;

import res.ResLayouts;

import java.util.List;

public class ActivityAppExec1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResLayouts.activationalert);

        //設定読み込み
        ChooserSettings settings = EarphoneAssistUtils.loadSettings(this);
        List<AppInfo> apps = settings.getAppList();

        //アイコン表示モードなら、状態を保存する
        if (settings.isVolumeButtonEnabled())
            EarphoneAssistUtils.saveAppIndex(this,0);

        //アプリ起動
        EarphoneAssistUtils.launchActivity(this,apps.get(0),0);

        // Finishing inside onCreate ends the activity as soon as the launch has been requested.
        finish();
    }

}
