/*
 * A started service that links headset plug events, volume-key presses and commands from
 * broadcasts. onStartCommand dispatches on the "Event" extra to start, settings, refresh or plug
 * handling. Plug handling and key switches run through 100 ms timers, whose tasks post to the main
 * thread and wait while the opposing busy flag is set. Waiting for the headset state happens on a
 * worker thread, HeadsetWaiter, which posts onHeadsetReady. That method starts a volume timer, and
 * the volume timer reports back through onVolumeRestored or onVolumeTimeout into handleCode. The
 * receiver-registered flags, the headset state and the app index are persisted through
 * EarphoneAssistUtils. onDestroy releases receivers and timers, and schedules a restart unless
 * requestStop ran first.
 */
package com.lannodor.EarphoneAssistCore.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.chooser.AppInfo;
import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import notification.NotificationHelper;
import receiver.PlugReceiver;
import receiver.ServiceStatusReceiver;
import receiver.VolumeReceiver;
import app.earphone.assist.EarphoneAssistUtils;

import res.AppStrings;

import com.lannodor.EarphoneAssistCore.Broadcast.BroadcastOSStatus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceEarphoneAssistant extends Service
        implements EarphoneAssistUtils.VolumeCallback {

    private final long pollPeriod = 1000;
    /**
     * These mode codes travel through TimerTickTask, HeadsetWaiter and startVolumeTimer, and are
     * switched on in TickRunnable, onHeadsetReady and handleCode. They are constants so they can
     * serve as case labels, and they must stay distinct.
     */
    private final int modeVolumeCheck = 2;
    private final int modeVolumeSet = 3;
    private final int modeHeadsetCheck = 4;
    private final int modeSwitchApp = 5;
    private final int modeStop = 99;

    /**
     * All four receivers are created in onCreate with this service as their target. Registration
     * and unregistration go through the register* helpers below.
     */
    private ServiceStatusReceiver serviceStatusReceiver;
    private BroadcastOSStatus osStatusReceiver;
    private PlugReceiver plugReceiver;
    private VolumeReceiver volumeReceiver;

    private NotificationHelper notifier;
    private AudioManager audioManager;
    private ChooserSettings settings;

    /**
     * Each scheduling call creates a new Timer and stores it here. A non-null retryTimer also
     * blocks new switches in switchApp. onDestroy cancels whichever timers are still referenced.
     */
    private Timer headsetTimer;
    private Timer volumeTimer;
    private Timer retryTimer;
    private Timer volumeSettingTimer;

    /**
     * Holds the latest HeadsetWaiter thread; onHeadsetReady clears it.
     */
    private Thread workerThread;

    /**
     * Set while the "Setting" event is active. It blocks headset checks, connect handling and app
     * switching until a "New" event clears it.
     */
    private boolean settingMode;
    /**
     * headsetBusy and volumeBusy keep disconnect handling and connect handling apart. A tick of
     * one mode returns without acting while the other mode's flag is set, and tries again 100 ms
     * later.
     */
    private boolean headsetBusy;
    private boolean volumeBusy;
    /**
     * Set for the length of a switch's retry loop; modeSwitchApp ticks wait while it is true.
     */
    private boolean retryPending;
    /**
     * Gate read by scheduleSwitch: volume-key events switch apps only while this is true.
     */
    public boolean appSwitchActive;
    /**
     * Written by the HeadsetWaiter thread, then read on the main thread by onHeadsetReady and
     * scheduleSwitch.
     */
    public boolean headsetTimedOut;
    /**
     * This is null until onCreate assigns the service itself, so anything that uses it must run
     * after onCreate.
     */
    private Context context;

    /**
     * The app index saved before the current switch; it is written back if every retry fails.
     */
    private int currentIndex;
    /**
     * Decides in onDestroy whether a restart gets scheduled.
     */
    private boolean stopRequested;

    // コンストラクタ
    public ServiceEarphoneAssistant() {
        // These values match Java's field defaults. A service has no usable context before
        // onCreate, so no setup is done here.
        settingMode = false;
        headsetBusy = false;
        volumeBusy = false;
        appSwitchActive = false;
        retryPending = false;
        context = null;

        stopRequested = false;
        headsetTimedOut = false;
        currentIndex = 0;

        serviceStatusReceiver = null;
        osStatusReceiver = null;
        volumeReceiver = null;
        plugReceiver = null;
        audioManager = null;
        notifier = null;
        settings = null;
        headsetTimer = null;
        volumeTimer = null;
        retryTimer = null;
        volumeSettingTimer = null;
        workerThread = null;
    }

    /**
     * Each timer tick runs on the Timer's background thread and only posts TickRunnable to the
     * main looper, so the shared flags are touched on the main thread. The runnable returns early
     * while its blocking flag is set. Otherwise it cancels the owning timer and performs the
     * action. For example, with headsetBusy true a modeVolumeSet tick returns, and the next tick
     * 100 ms later tries again.
     */
    private class TimerTickTask extends TimerTask {
        /**
         * For modeVolumeSet, arg1 is the app-start flag (1 or 0). For modeSwitchApp, arg1 is the
         * key code and arg2 the volume stream.
         */
        private final int mode;
        private final int arg1;
        private final int arg2;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final TickRunnable tickRunnable = new TickRunnable();
        /**
         * A weak reference to the owning timer. cancelTimer sets it to null, so a second cancel
         * does nothing.
         */
        WeakReference<Timer> timerRef;

        //コンストラクタ
        TimerTickTask(Timer timer,int mode, int arg1, int arg2) {
            this.mode = mode;
            this.timerRef = new WeakReference<>(timer);
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        private class TickRunnable implements Runnable {
            @Override
            public void run(){
                // Only the three modes scheduled through this class are handled; any other code
                // does nothing.
                switch (mode) {
                case modeHeadsetCheck:
                    // 音量変更処理中ならなにもしない
                    if (volumeBusy)
                        return;
                    // The timer is cancelled before the action so further ticks do not repeat it
                    // every 100 ms.
                    cancelTimer();
                    startHeadsetCheck();
                    break;
                case modeVolumeSet:
                    // ヘッドセット処理中ならなにもしない
                    if (headsetBusy)
                        return;
                    cancelTimer();
                    // arg1 == 1 turns the integer argument back into the appStart boolean given to
                    // scheduleCheck.
                    handleHeadsetConnected(arg1 == 1);
                    break;
                case modeSwitchApp:
                    // リトライ中ならなにもしない
                    if (retryPending) {
                        return;
                    }

                    // アプリの切替
                    cancelTimer();
                    // Here arg1 is the key code and arg2 the stream whose volume switchApp resets.
                    switchApp(arg1,arg2);
                    break;
                }
            }
        }

        // タイマーをキャンセルする
        private void cancelTimer() {
            // Exceptions from cancel are swallowed, and the finally block always drops the
            // reference.
            try {
                if (timerRef != null) {
                    if (timerRef.get() != null) {
                        timerRef.get().cancel();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                timerRef = null;
            }
        }

        @Override
        public void run(){
            // Runs on the Timer thread; posting hands the real work to the main thread.
            handler.post(tickRunnable);
        }
    }

    /**
     * Runs on its own worker thread and polls isWiredHeadsetOn every 100 ms until it equals the
     * expected state, for at most 100 polls (about 10 s). On a match it waits another 500 ms and
     * clears headsetTimedOut; otherwise it sets the flag. In both cases it posts
     * onHeadsetReady(code) to the main thread. Example: the state matches after 3 polls, so
     * counter is 3, which is below 100, giving the 500 ms wait and no timeout.
     */
    public class HeadsetWaiter implements Runnable {
        private final boolean connected;
        private final int code;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final HeadsetWaitRunnable waitRunnable = new HeadsetWaitRunnable();

        public HeadsetWaiter(boolean connected, int code) {
            this.connected = connected;
            this.code = code;
        }

        private class HeadsetWaitRunnable implements Runnable {
            @Override
            public void run() {
                // On the disconnect path the stream is muted before waiting. handleCode, or the
                // timeout branch of onHeadsetReady, unmutes it later.
                if (!connected) {
                    // ミュートにする
                    EarphoneAssistUtils.muteStreamVolume(context, true);
                }

                // ヘッドセット接続状態が、期待する状態になるまで待機する
                int counter = 0;
                // An interrupted sleep is ignored, and the loop keeps polling until it matches or
                // reaches 100 iterations.
                while (audioManager.isWiredHeadsetOn() != connected && counter < 100) {
                    // 100ms ずつ待機
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }

                    counter++;
                }

                // 接続が確定してからウェイトする
                if (counter < 100) {
                    // Extra settling time after the state has matched, before any volume change.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    headsetTimedOut = false;
                } else {
                    // タイムアウトであることを伝える
                    headsetTimedOut = true;
                }

                // The result is passed back to the main thread, where onHeadsetReady reads
                // headsetTimedOut.
                handler.post(() -> onHeadsetReady(code));
            }
        }
        @Override
        public void run(){
            // Delegates directly, so the wait runs on the thread that calls run, which is the
            // worker thread.
            waitRunnable.run();
        }
    }

    /**
     * A task scheduled by switchApp every 1000 ms, starting at once. On the main thread it checks
     * whether the foreground app matches the saved target, stops on a match or after five retries,
     * and otherwise relaunches the app below Android Q.
     */
    private class VolumeRetryTask extends TimerTask {
        private final Context ctx;
        private final AppInfo app;
        private int retries;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final VolumeRetryRunnable retryRunnable = new VolumeRetryRunnable();

        VolumeRetryTask(Context ctx,AppInfo appInfo) {
            this.ctx = ctx;
            this.app = appInfo;
            // Counts the failed checks. The task stops on the check where retries is already 5,
            // which is the sixth run, about 5 s after it starts.
            this.retries = 0;
        }

        private class VolumeRetryRunnable implements Runnable {
            @Override
            public void run(){
                // findMatchingAppIndex is used throughout as one-based with 0 meaning no match.
                // The saved index is zero-based, so it is shifted by one before comparing.
                // Example: saved 1 becomes 2, and the switch is confirmed when the match is 2.
                int savedAppIndex = EarphoneAssistUtils.loadAppIndex(ctx);

                // 切替先のアプリと一致するか確認する
                savedAppIndex += 1;
                if (savedAppIndex == EarphoneAssistUtils.findMatchingAppIndex(ctx, settings.getAppList())
                        || retries >= 5) {
                    // Only the retry limit leads here without a confirmed switch. The user gets a
                    // failure toast, and the index from before the switch is restored.
                    if (retries > 4) {
                        // ５回リトライして上手くいかない場合は、通知して元の位置に戻す
                        EarphoneAssistUtils.showToastById(ctx, AppStrings.switchFailedMessage);

                        EarphoneAssistUtils.saveAppIndex(ctx,currentIndex);
                    }

                    // タイマーを止める
                    if (retryTimer != null) {
                        // Cancelling and clearing the retry timer lets switchApp accept new
                        // switches again.
                        retryTimer.cancel();
                        retryTimer = null;
                    }

                    // Releasing retryPending lets modeSwitchApp ticks that were waiting go ahead.
                    retryPending = false;

                    // Switching resumes only when volume buttons are enabled, the same rule
                    // switchApp uses.
                    if (settings.isVolumeButtonEnabled()) {
                        appSwitchActive = true;
                    }

                    return;
                }

                // 切替が確認できない場合、リトライする
                retries++;
                // Below Android Q the activity is launched again, passing the shifted index and
                // the retry count. On newer versions the task only keeps polling.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    EarphoneAssistUtils.launchActivity(ctx, app, savedAppIndex, retries);
                }
            }
        }

        @Override
        public void run(){
            handler.post(retryRunnable);
        }
    }

    // アプリの開始
    private void startAssist() {
        // Handles the "New" event. It reloads settings, leaves setting mode and registers the
        // volume receiver when volume buttons are enabled.
        settings = EarphoneAssistUtils.loadSettings(this);

        settingMode = false;
        notifier.updateMode(false);

        // 音量レシーバーを登録する
        registerVolumeReceiver(settings.isVolumeButtonEnabled(), false);

        // 表示フラグがある場合は、タイマーで待機
        if (EarphoneAssistUtils.loadHeadsetConnected(context)) {
            // If the headset was stored as connected, a modeVolumeSet tick with appStart 1 runs
            // the connect handling, and the method returns before the plug receiver registration
            // below.
            volumeTimer = new Timer();
            TimerTickTask task = new TimerTickTask(volumeTimer,modeVolumeSet,1,0);
            // Zero delay and a 100 ms period: the first tick fires at once and later ticks retry
            // while headsetBusy is set.
            volumeTimer.schedule(task,0,100);
            return;
        }

        // つまみイベントを拾う
        registerPlugReceiver(true, false);
    }

    // 設定変更
    private void applySettings() {
        // Handles the "Setting" event. It enters setting mode, unregisters the volume receiver and
        // keeps the plug receiver active.
        settings = EarphoneAssistUtils.loadSettings(this);
        settingMode = true;
        notifier.updateMode(true);
        registerVolumeReceiver(false, false);

        registerPlugReceiver(true, false);

        // If headset volumes are applied, they are restored through a modeVolumeCheck timer. Its
        // callback reaches handleCode, which clears the applied flag and unmutes.
        if (EarphoneAssistUtils.loadHeadsetVolumesApplied(this)) {
            appSwitchActive = false;

            // The profile loaded with false is preferred. The one loaded with true is used only
            // when hasVolumeProfile reports one.
            ChooserItemLayout layout = EarphoneAssistUtils.loadVolumeProfile(this, false);
            if (layout != null) {
                EarphoneAssistUtils.startVolumeTimer(
                        this, layout, settings.isCompact(), modeVolumeCheck);
            } else if (EarphoneAssistUtils.hasVolumeProfile(this)) {
                layout = EarphoneAssistUtils.loadVolumeProfile(this, true);

                EarphoneAssistUtils.startVolumeTimer(
                        this, layout, settings.isCompact(), modeVolumeCheck);
            }
        }
    }

    // アシスト停止
    private void stopAssist() {
        // Handles a stop request. The retry loop, notifications and status receivers are torn down
        // first, and then the service decides whether volumes must be restored before it stops.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // 通知とレシーバーを解除する
        notifier.cancelNotifications();
        registerVolumeReceiver(false, false);
        registerServiceStatusReceiver(false);
        registerOsStatusReceiver(false);

        // 音量の復帰が不要な場合のみ、サービスを止める
        boolean selfDestroying = false;
        ChooserItemLayout layout;
        // When volumes are not applied but the headset is connected with a saved profile, a
        // modeStop timer restores that profile. handleCode then stops the service from its
        // callback.
        if (!EarphoneAssistUtils.loadHeadsetVolumesApplied(this)) {
            if (EarphoneAssistUtils.loadHeadsetConnected(this)
                    && (layout = EarphoneAssistUtils.loadVolumeProfile(this, false)) != null) {
                EarphoneAssistUtils.startVolumeTimer(
                        this, layout, settings.isCompact(), modeStop);
            } else {
                // Only with nothing to restore does the service stop itself here rather than from
                // the modeStop callback.
                selfDestroying = true;
            }
        } else if (EarphoneAssistUtils.loadHeadsetConnected(this)) {
            layout = EarphoneAssistUtils.loadVolumeProfile(this, false);
            if (layout != null) {
                EarphoneAssistUtils.startVolumeTimer(
                        this, layout, settings.isCompact(), modeStop);
            } else if (EarphoneAssistUtils.hasVolumeProfile(this)) {
                layout = EarphoneAssistUtils.loadVolumeProfile(this, true);

                EarphoneAssistUtils.startVolumeTimer(
                        this, layout, settings.isCompact(), modeStop);
            }
        } else if (EarphoneAssistUtils.hasVolumeProfile(this)) {
            layout = EarphoneAssistUtils.loadVolumeProfile(this, true);

            EarphoneAssistUtils.startVolumeTimer(
                    this, layout, settings.isCompact(), modeStop);
        }

        // The plug receiver is removed after the timer has started, so no plug event triggers new
        // handling during the restore.
        registerPlugReceiver(false, false);

        if (selfDestroying)
            stopSelf();

    }

    /**
     * Runs from a modeHeadsetCheck tick. It is synchronized, and the busy flag makes a repeat call
     * a no-op until the current check finishes.
     */
    private synchronized void startHeadsetCheck() {
        if (!settingMode && !headsetBusy) {
            headsetBusy = true;

            // A disconnect turns switching off while the volume receiver is registered.
            if (EarphoneAssistUtils.loadVolumeReceiverRegistered(this)) {
                appSwitchActive = false;
            }

            // With no applied volumes and music-zero off there is nothing to change, so the busy
            // flag is released at once.
            if (!EarphoneAssistUtils.loadHeadsetVolumesApplied(this) && !settings.isMusicVolumeZero()) {
                headsetBusy = false;
                return;
            }

            // headsetBusy stays set until handleCode(modeHeadsetCheck) or the timeout branch of
            // onHeadsetReady clears it.
            workerThread = new Thread(new HeadsetWaiter(
                    false, modeHeadsetCheck));
            workerThread.start();
        }
    }

    /**
     * Final step for every mode code. The volume-timer callbacks reach it, and onHeadsetReady
     * calls it directly when no profile exists.
     */
    private void handleCode(int code) {
        switch (code) {
            // A connect has finished: volumes are marked as applied, switching resumes and
            // volumeBusy is released.
            case modeVolumeSet:
                EarphoneAssistUtils.saveHeadsetVolumesApplied(this, true);
                if (settings.isVolumeButtonEnabled()) {
                    appSwitchActive = true;
                }

                volumeBusy = false;

                // 表示フラグがある場合のみ通知
                if (EarphoneAssistUtils.loadHeadsetConnected(this)) {
                    // The toast appears only when the headset is still stored as connected. It
                    // depends on whether app switching or only the volume change is configured.
                    if (settings.getAppCount() > 0
                            && settings.isVolumeButtonEnabled()) {
                        EarphoneAssistUtils.showToastResource(context, AppStrings.volumeSetMessage);
                    } else if (settings.isChangeVolumeEnabled()) {
                        EarphoneAssistUtils.showToastResource(context, AppStrings.volumeMutedMessage);
                    }
                }
                break;
            // The stop restore has finished: the applied flag is cleared, the stream is unmuted
            // and the service stops, which leads to onDestroy.
            case modeStop:
                EarphoneAssistUtils.saveHeadsetVolumesApplied(this, false);

                // ミュート解除
                EarphoneAssistUtils.muteStreamVolume(this, false);

                stopSelf();
                break;
            // A disconnect or settings restore has finished. The flag is cleared, the stream
            // unmuted and the headset wait released; the service keeps running.
            case modeVolumeCheck: case modeHeadsetCheck:
                EarphoneAssistUtils.saveHeadsetVolumesApplied(this, false);

                // ミュート解除
                EarphoneAssistUtils.muteStreamVolume(this, false);

                // 待機解除
                headsetBusy = false;
                break;
        }
    }

    /**
     * Runs from a modeSwitchApp tick with the pressed key and the stream it changed. retryPending
     * is set first so queued switch ticks wait. applyVolume then puts that stream back to its
     * stored level.
     */
    private synchronized void switchApp(int keyCode,int volumeStream) {
        retryPending = true;

        appSwitchActive = false;
        applyVolume(volumeStream);

        // Any of these conditions cancels the switch and restores the previous state. A non-null
        // retryTimer means an earlier switch is still being confirmed.
        if (!settings.isVolumeButtonEnabled()
                || settings.getAppCount() == 0
                || keyCode == 0
                || settingMode
                || retryTimer != null) {
            retryPending = false;

            // 何事もなかったように元に戻す
            if (settings.isVolumeButtonEnabled()) {
                appSwitchActive = true;
            }
            return;
        }

        // 切替前のインデックス
        currentIndex = EarphoneAssistUtils.loadAppIndex(this);

        // Example with 3 apps and a one-based match of 2 (the app at index 1 in front). Key 1
        // gives 2 % 3 = 2, the next app. Any other key gives (2 + 3 - 2) % 3 = 0, the previous
        // app. A match of 3 with key 1 wraps to 0.
        int appIndex = EarphoneAssistUtils.findMatchingAppIndex(this, settings.getAppList());
        if (appIndex > 0) {
            if (keyCode == 1) {
                appIndex = appIndex % settings.getAppCount();
            } else {
                appIndex = (appIndex + settings.getAppCount() - 2) % settings.getAppCount();
            }
        } else {
            // When no app in the list is in front, the index saved before the switch is reused
            // unchanged.
            appIndex = currentIndex;
        }
        // A stored -1 means there is no saved position, so the first app is used.
        if (appIndex == -1) { appIndex = 0; }

        List<AppInfo> apps = settings.getAppList();

        // 状態(＝位置)
        EarphoneAssistUtils.saveAppIndex(this, appIndex);

        // The target index is saved before confirmation. VolumeRetryTask compares against it and
        // writes back currentIndex if every retry fails.
        retryTimer = new Timer();
        VolumeRetryTask task = new VolumeRetryTask(this, apps.get(appIndex));

        // 1秒間隔でリトライ
        retryTimer.schedule(task, 0, 1000);
    }

    /**
     * Runs from a modeVolumeSet tick. With appStart set it may launch the stored app and then wait
     * for the headset before setting volumes.
     */
    private synchronized void handleHeadsetConnected(boolean appStart) {
        if (settingMode) {
            return;
        }

        // Without app start, or while a connect is already in progress, it only re-registers the
        // plug receiver and re-enables switching.
        if (!appStart || volumeBusy) {
            registerPlugReceiver(true,false);

            if (settings.isVolumeButtonEnabled()) {
                appSwitchActive = true;
            }
            return;
        }

        // volumeBusy holds back modeHeadsetCheck ticks until handleCode or a headset timeout
        // releases it.
        volumeBusy = true;

        if (settings.isStartAppOnConnect() && settings.getAppCount() > 0) {
            int savedAppIndex = EarphoneAssistUtils.loadAppIndex(this);

            int appIndex = EarphoneAssistUtils.findMatchingAppIndex(this, settings.getAppList());
            List<AppInfo> apps = settings.getAppList();
            // A result of 0 means no listed app is in front. The saved index is launched in that
            // case, or the first app when the saved index is -1.
            if (appIndex == 0) {
                // 保存位置がない場合は先頭
                appIndex = 0;
                if (savedAppIndex != -1)
                    appIndex = savedAppIndex;

                // Android Q and later restrict activity starts from the background, so a
                // full-screen notification is shown instead. ActivityAppFullScreenExec handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // 指定する
                    EarphoneAssistUtils.launchActivity(this, apps.get(appIndex), appIndex);
                } else {
                    // アクティビティはバックグラウンドから起動不可
                    notifier.showFullScreenNotification(apps.get(appIndex), appIndex);
                }
            } else {
                // The app already in front is kept, and its one-based match is converted to a
                // zero-based index.
                appIndex -= 1;
            }

            if (settings.isVolumeButtonEnabled()) {
                EarphoneAssistUtils.saveAppIndex(this, appIndex);
            }

        }
        // 接続を待ってから音量を設定する
        if (settings.isChangeVolumeEnabled()) {
            // Switching is turned off during the volume change; handleCode(modeVolumeSet) turns it
            // back on.
            appSwitchActive = false;

            workerThread = new Thread(new HeadsetWaiter(true, modeVolumeSet));
            workerThread.start();
        } else {
            // With no volume change configured, the busy flag is released immediately.
            volumeBusy = false;
        }
    }

    /**
     * Used by "NotifyUpdate" and by every unrecognized or incomplete start intent. It reloads
     * settings and refreshes the notification's mode.
     */
    private void refreshSettings() {
        settings = EarphoneAssistUtils.loadSettings(this);
        notifier.updateMode(settingMode);
    }

    /**
     * Main-thread continuation of HeadsetWaiter. A timeout releases both busy flags and unmutes.
     * Otherwise the code chooses which volumes to apply through startVolumeTimer.
     */
    private void onHeadsetReady(int code) {
        workerThread = null;

        if (headsetTimedOut) {
            // タイムアウト時は、状態を戻してミュートを解除する
            volumeBusy = false;
            headsetBusy = false;
            EarphoneAssistUtils.showToastResource(context, AppStrings.headsetTimeoutMessage);
            EarphoneAssistUtils.muteStreamVolume(this, false);
        } else {
            ChooserItemLayout layout;
            switch (code) {
                case modeVolumeSet:
                    layout = settings.getStreamVolume();
                    break;
                case modeHeadsetCheck:
                    // プロフィールがない場合は、音量を下げてから処理する
                    if (!EarphoneAssistUtils.hasVolumeProfile(this)) {
                        // With no profile saved there is nothing to restore. The music volume is
                        // lowered directly, when music-zero is set, and handleCode finishes
                        // without a timer.
                        if (settings.isMusicVolumeZero()) {
                            // From Android M the stream is set straight to 0. Earlier versions
                            // lower it by two steps with adjustStreamVolume.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            } else {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                            }
                        }
                        handleCode(code);
                        return;
                    }

                    if (!settings.isMusicVolumeZero()) {
                        // The profile is loaded either way. With music-zero set, its width, the
                        // field applyVolume reads for STREAM_MUSIC, is forced to 0.
                        layout = EarphoneAssistUtils.loadVolumeProfile(this, true);
                    } else {
                        // 音楽の音量を0にする
                        layout = EarphoneAssistUtils.loadVolumeProfile(this, true);
                        assert layout != null;
                        layout.setWidth(0);
                    }
                    break;
                // Other codes, such as modeStop and modeVolumeCheck, never reach here from
                // HeadsetWaiter and start nothing.
                default:
                    return;
            }

            EarphoneAssistUtils.startVolumeTimer(this, layout ,settings.isCompact(), code);
        }
    }

    /**
     * Runs when the system restarts the sticky service with a null intent. hidden=true forces both
     * receivers to register even if the stored flags already say they are registered.
     */
    private void initFromSettings() {

        settings = EarphoneAssistUtils.loadSettings(this);
        notifier.updateMode(settingMode);
        // レシーバーを再登録する
        registerPlugReceiver(true, true);
        registerVolumeReceiver(settings.isVolumeButtonEnabled(), true);
        // Switching is re-enabled exactly when the stored headset state is connected.
        appSwitchActive = EarphoneAssistUtils.loadHeadsetConnected(this.context);
    }

    /**
     * The stored flag prevents registering or unregistering twice. hidden=true bypasses that check
     * for restarts and teardown. An exception from register or unregister is swallowed, and the
     * flag is saved either way.
     */
    private void registerPlugReceiver(boolean active, boolean hidden) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        // Becoming-noisy is delivered together with plug events to the same receiver.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        if (active) {
            // 登録済みなら何もしない
            if (EarphoneAssistUtils.loadPlugReceiverRegistered(this) && !hidden) {
                return;
            }

            try {
                // Priority 1000 is the highest normal priority for ordered broadcasts.
                filter.setPriority(1000);
                registerReceiver(plugReceiver, filter);
            } catch (Exception ignored) {
            }
            EarphoneAssistUtils.savePlugReceiverRegistered(this, true);
        } else {
            if (!EarphoneAssistUtils.loadPlugReceiverRegistered(this) && !hidden) {
                return;
            }
            try {
                unregisterReceiver(plugReceiver);
            } catch (Exception ignored) {
            }
            EarphoneAssistUtils.savePlugReceiverRegistered(this, false);
        }
    }

    /**
     * Resets the given stream to its level stored in the settings layout. Music maps to width,
     * voice call to bottom padding, system to right padding, ring to height, notification to left
     * padding and alarm to top padding. Other streams are left untouched.
     */
    private synchronized void applyVolume(int volumeStream) {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;

        int state = 0;
        ChooserItemLayout layout = settings.getStreamVolume();

        switch (volumeStream) {
            case AudioManager.STREAM_MUSIC:
                state = layout.getWidth();
                break;
            case AudioManager.STREAM_VOICE_CALL:
                state = layout.getPaddingBottom();
                break;
            case AudioManager.STREAM_SYSTEM:
                state = layout.getPaddingRight();
                break;
            case AudioManager.STREAM_RING:
                state = layout.getHeight();
                break;
            case AudioManager.STREAM_NOTIFICATION:
                state = layout.getPaddingLeft();
                break;
            case AudioManager.STREAM_ALARM:
                state = layout.getPaddingTop();
                break;
            default:
                return;

        }
        // Flags of 0 set the level without showing the system volume UI.
        audioManager.setStreamVolume(volumeStream, state, 0);
    }

    /**
     * Registers the OS status receiver for volume-change and shutdown broadcasts without checking
     * a stored flag. Unregister errors are swallowed, so unregistering it when it is not
     * registered is tolerated.
     */
    private void registerOsStatusReceiver(boolean registerMode) {
        if (registerMode) {
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.setPriority(1000);
            registerReceiver(osStatusReceiver, filter);
        } else {
            try {
                unregisterReceiver(osStatusReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same stored-flag and hidden rules as registerPlugReceiver, applied to the volume-change
     * receiver.
     */
    private synchronized void registerVolumeReceiver(boolean registerMode, boolean hidden) {
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");

        if (registerMode) {
            // 登録済みなら何もしない
            if (EarphoneAssistUtils.loadVolumeReceiverRegistered(this) && !hidden) {
                return;
            }

            filter.setPriority(1000);
            try {
                registerReceiver(volumeReceiver, filter);
            } catch (Exception ignored) {
            }
            EarphoneAssistUtils.saveVolumeReceiverRegistered(this, true);
        } else {
            if (!EarphoneAssistUtils.loadVolumeReceiverRegistered(this) && !hidden) {
                return;
            }
            try {
                unregisterReceiver(volumeReceiver);
            } catch (Exception ignored) {
            }
            EarphoneAssistUtils.saveVolumeReceiverRegistered(this, false);
        }
    }

    /**
     * Listens for destroy requests and for the VolumeSetting broadcast sent by
     * ActivityVolumeChange. Unregistering when it is not registered is tolerated.
     */
    private void registerServiceStatusReceiver(boolean registerMode) {
        if (registerMode) {
            IntentFilter filter = new IntentFilter("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY");
            filter.addAction("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_VOLUME_SETTING");
            filter.setPriority(1000);
            registerReceiver(serviceStatusReceiver, filter);
        } else {
            try {
                unregisterReceiver(serviceStatusReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Entry point for plug events. It persists the new headset state, then starts a connect tick
     * with the app-start flag or a disconnect tick. Both poll every 100 ms until the opposing busy
     * flag clears.
     */
    public void scheduleCheck(boolean connected, boolean appStart) {
        EarphoneAssistUtils.saveHeadsetConnected(this.context, connected);
        settings = EarphoneAssistUtils.loadSettings(this);

        notifier.updateMode(settingMode);
        TimerTickTask task;
        if (connected) {
            volumeTimer = new Timer();
            task = new TimerTickTask(volumeTimer, modeVolumeSet, appStart ? 1 : 0, 0);
            volumeTimer.schedule(task, 0, 100);
        } else {
            headsetTimer = new Timer();
            task = new TimerTickTask(headsetTimer ,modeHeadsetCheck, 0 , 0);
            headsetTimer.schedule(task,0,100);
        }
    }

    /**
     * Setting stopRequested before stopAssist makes onDestroy clear the restart flag instead of
     * scheduling a restart.
     */
    public void requestStop() {
        settings = EarphoneAssistUtils.loadSettings(this);

        stopRequested = true;
        stopAssist();
    }

    public void updateVolumeSetting(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.w("EarphoneAssist", "Intent extras is null.");
            return;
        }

        settings = EarphoneAssistUtils.loadSettings(this);
        // true, while the volume dialog is open, turns switching off; false turns it back on.
        appSwitchActive = !extras.getBoolean("VolumeSetting");
    }

    /**
     * Entry point for volume-key presses. It schedules a switch tick only while switching is
     * active and the last headset wait did not time out.
     */
    public void scheduleSwitch(int keyCode, int volumeStream) {
        // 音量設定が待機中かつタイムアウトでない場合のみ実行
        settings = EarphoneAssistUtils.loadSettings(this);

        if (appSwitchActive && !headsetTimedOut) {
            volumeSettingTimer = new Timer();
            TimerTickTask task = new TimerTickTask(volumeSettingTimer, modeSwitchApp,keyCode,volumeStream);
            // The ticks wait while retryPending is set, so a switch queued during a retry loop
            // runs after that loop ends.
            volumeSettingTimer.schedule(task, 0,100);
        }
    }

    /**
     * A volume-timer timeout shows a toast, then finishes the same way as a successful restore.
     */
    @Override
    public void onVolumeTimeout(int code) {
        EarphoneAssistUtils.showToastResource(context, AppStrings.volumeTimeoutMessage);
        handleCode(code);
    }

    /**
     * Returning null means the service cannot be bound; it works only through start intents and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the receivers and the notification helper, then resets the persisted registered
     * flags. A new instance has registered nothing yet, and flags left set by an earlier instance
     * would make the register helpers skip registration.
     */
    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // つまみイベントと現在の音量通知を受け取るレシーバー
        serviceStatusReceiver = new ServiceStatusReceiver(this);
        plugReceiver = new PlugReceiver(this);
        volumeReceiver = new VolumeReceiver(this);
        osStatusReceiver = new BroadcastOSStatus();

        notifier = new NotificationHelper(this);

        context = this;

        // 新しいインスタンスのレシーバーはまだ登録されていないので、登録済みフラグを下ろす
        EarphoneAssistUtils.savePlugReceiverRegistered(this, false);
        EarphoneAssistUtils.saveVolumeReceiverRegistered(this, false);
    }

    // サービス終了を通知
    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("com.lannodor.EarphoneAssistCore.action.SERVICE_STOP"));
        super.onDestroy();

        // 停止処理を通らずに終了した場合も、レシーバーとタイマーを解放する
        registerVolumeReceiver(false, true);
        // hidden=true forces unregistration whatever the flags say, so receivers are released even
        // when stopAssist never ran.
        registerPlugReceiver(false, true);
        registerServiceStatusReceiver(false);
        registerOsStatusReceiver(false);
        // Only the timers still referenced are cancelled, because each new schedule replaces the
        // field's earlier timer.
        for (Timer t : new Timer[] {headsetTimer, volumeTimer, retryTimer, volumeSettingTimer}) {
            if (t != null) {
                t.cancel();
            }
        }
        
        // An ending without requestStop leaves the restart flag set and schedules a restart.
        // BroadcastReceiverBoot checks the flag on RESTART or at boot.
        if (!stopRequested) {
            // 停止要求がなければ再起動を予約する
            EarphoneAssistUtils.saveRestartPending(context, true);
            EarphoneAssistUtils.scheduleRestart(this);
        } else {
            EarphoneAssistUtils.saveRestartPending(context, false);
        }
    }

    //サービス開始
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // サービスステータスを受け取るレシーバー
        registerOsStatusReceiver(true);
        // Both status receivers are registered on every start command, before the intent is
        // examined.
        registerServiceStatusReceiver(true);

        // インテントがない場合
        if (intent == null) {
            // A null intent comes from the system restarting the sticky service, so the state is
            // rebuilt from stored settings.
            initFromSettings();
            return START_STICKY;
        }

        //インテントのExtraを判定する
        String event;
        Bundle extras = intent.getExtras();
        // A start intent without extras or without an "Event" value only refreshes settings.
        if (extras == null) {
            Log.w("EarphoneAssist", "Intent extras is null.");
            refreshSettings();
            return START_STICKY;
        }

        event = extras.getString("Event");

        if (event == null) {
            Log.w("EarphoneAssist", "Intent extra values is null.");
            refreshSettings();
            return START_STICKY;
        }

        // イベント別に処理する
        switch (event) {
            case "New":
                startAssist();
                break;
            case "Setting":
                applySettings();
                break;
            case "NotifyUpdate":
                refreshSettings();
                break;
            case "android.intent.action.HEADSET_PLUG":
                // HEADSET_PLUG is sent with Connected and AppStart extras, for example by
                // BroadcastReceiverBoot after an update; a missing extra reads as false.
                scheduleCheck(extras.getBoolean("Connected"), extras.getBoolean("AppStart"));
                break;
            default:
                Log.w("EarphoneAssist", "Intent extra values is unmatched.");
                refreshSettings();
                break;
        }

        // START_STICKY lets the system restart the service with a null intent, which is handled by
        // initFromSettings.
        return START_STICKY;
    }

    // 音量設定でコール
    @Override
    public void onVolumeRestored(int code) {
        // A successful volume restore passes the mode code on to handleCode, like the timeout path
        // but without a toast.
        handleCode(code);
    }
}
