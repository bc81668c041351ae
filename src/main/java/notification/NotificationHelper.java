/*
 * Builds and posts the service's ongoing foreground notification, plus a separate heads-up
 * notification that carries a full-screen intent. updateMode loads ChooserSettings and the display
 * flag, then chooses the wait or connect look. Both looks go through buildNotification, which
 * inflates collapsed and expanded RemoteViews, lets bindTexts fill the titles and click targets,
 * and picks a builder by API level. The fullScreen field switches the collapsed layout and the tap
 * action between the button set and opening the secondary app. Building reads settings, which is
 * null until updateMode runs, and only updateMode reaches the builders; cancelNotifications
 * removes both notification IDs.
 */
package notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import res.AppColors;
import res.AppDrawables;
import res.AppStrings;
import res.ResIds;
import res.ResLayouts;

import com.lannodor.EarphoneAssistCore.Activity.ActivityAppExec1;
import com.lannodor.EarphoneAssistCore.Activity.ActivityAppExec2;
import com.lannodor.EarphoneAssistCore.Activity.ActivityAppExec3;
import com.lannodor.EarphoneAssistCore.Activity.ActivityAppFullScreenExec;
import com.lannodor.EarphoneAssistCore.Activity.ActivityVolumeChange;
import com.lannodor.EarphoneAssistCore.Service.ServiceEarphoneAssistant;

import app.chooser.AppInfo;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;

import java.util.List;

public class NotificationHelper {

    private final ServiceEarphoneAssistant service;
    private final NotificationManager notificationManager;

    /**
     * App-name string resource ID; it is the ticker text and also the ID that notify,
     * startForeground and cancel use for the ongoing notification.
     */
    private final int tickerTextRes;
    /**
     * One launcher intent per button slot; index i pairs with buttonIds[i] and with the i-th entry
     * of the settings app list.
     */
    private final Intent[] appIntents;
    private final int[] buttonIds = {
            ResIds.appButton1,
            ResIds.appButton2,
            ResIds.appButton3
    };

    /**
     * Null until updateMode loads it, and reloaded on every updateMode call.
     */
    private ChooserSettings settings;
    private boolean fullScreen;
    private final int pendingIntentFlags;

    public NotificationHelper(ServiceEarphoneAssistant service) {
        this.service = service;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        this.tickerTextRes = EarphoneAssistUtils.getAppNameResId(service);
        this.fullScreen = false;
        this.appIntents = new Intent[]{
                new Intent(service, ActivityAppExec1.class),
                new Intent(service, ActivityAppExec2.class),
                new Intent(service, ActivityAppExec3.class)
        };

        // notificationManager must already be assigned, because channel creation goes through it.
        createNotificationChannels();
        // FLAG_IMMUTABLE exists only from M on. FLAG_UPDATE_CURRENT makes a later request with a
        // matching intent and request code replace the extras of the existing PendingIntent
        // instead of keeping the old ones.
        this.pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Redraws the ongoing notification, reloading settings each time so that changed apps or
     * button options appear. A stored headset connection selects the connect look, none selects the
     * wait look.
     */
    public void updateMode(boolean fullScreen) {
        this.fullScreen = fullScreen;
        this.settings = EarphoneAssistUtils.loadSettings(service);

        if (EarphoneAssistUtils.loadHeadsetConnected(service)) {
            showConnectNotification();
        } else {
            showWaitNotification();
        }
    }

    public void cancelNotifications() {
        // Passing true also removes the notification that startForeground showed.
        service.stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ID 2000 is the full-screen notification, whose channel is only created on Q and
            // above.
            notificationManager.cancel(2000);
        }
        notificationManager.cancel(tickerTextRes);
    }

    private void showWaitNotification() {
        Notification notification = buildNotification(
                AppDrawables.iconWait,
                service.getString(AppStrings.waitTitle),
                service.getString(AppStrings.waitText),
                "NotificationChannel_wait"
        );
        // Both calls use the same ID, so they act on one notification and do not post two.
        notificationManager.notify(tickerTextRes, notification);
        service.startForeground(tickerTextRes, notification);
    }

    private void showConnectNotification() {
        Notification notification = buildNotification(
                AppDrawables.iconConnect,
                service.getString(AppStrings.connectTitle),
                service.getString(AppStrings.connectText),
                "NotificationChannel_connect"
        );
        notificationManager.notify(tickerTextRes, notification);
        service.startForeground(tickerTextRes, notification);
    }

    /**
     * The expanded view is attached only when app buttons are enabled and fullScreen is false, so
     * with buttons off or in full-screen mode there is nothing to expand.
     */
    @SuppressLint("WrongConstant")
    private Notification buildNotification(
            int iconRes,
            String title,
            String text,
            String channelId
    ) {
        // Full-screen mode swaps the collapsed layout. The expanded layout is always inflated,
        // even when it ends up unattached.
        RemoteViews normalView = fullScreen ?
                new RemoteViews(service.getPackageName(), ResLayouts.notificationFullScreen) :
                new RemoteViews(service.getPackageName(), ResLayouts.notificationNormal);

        RemoteViews expandedView = new RemoteViews(
                service.getPackageName(), ResLayouts.notificationExpanded);

        // title and text arrive in bindTexts as collapsedTitle and expandedTitle, and the mode
        // decides which view shows which string.
        bindTexts(normalView, expandedView, iconRes, title, text);

        PendingIntent pendingIntent;
        // In full-screen mode a tap on the body opens the secondary app directly; otherwise the
        // tap sends the service an intent with Event set to NotifyUpdate.
        if (fullScreen) {
            Intent fullScreenIntent = new Intent();
            AppInfo appInfo = settings.getExtraApp();
            fullScreenIntent.setClassName(appInfo.getPackageName(), appInfo.getActivityName());
            pendingIntent = PendingIntent.getActivity(
                    service,
                    0,
                    fullScreenIntent,
                    pendingIntentFlags
            );
        } else {
            Intent updateIntent = new Intent(service, ServiceEarphoneAssistant.class);
            updateIntent.putExtra("Event", "NotifyUpdate");
            pendingIntent = PendingIntent.getService(
                    service,
                    0,
                    updateIntent,
                    pendingIntentFlags
            );
        }

        // From O on, importance, sound and lockscreen behaviour come from the channel, so no
        // defaults, priority or visibility are set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(service, channelId)
                    .setTicker(service.getString(tickerTextRes))
                    .setSmallIcon(iconRes)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setColor(service.getColor(AppColors.notificationColor))
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(normalView);
            if (settings.isNotifyAreaEnabled() && !fullScreen) {
                builder.setCustomBigContentView(expandedView);
            }
            return builder.build();
        } else {
            // From N up to O there are no channels, so default lights, maximum priority and public
            // visibility go on the notification itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification.Builder builder = new Notification.Builder(service)
                        .setTicker(service.getString(tickerTextRes))
                        .setSmallIcon(iconRes)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setColor(service.getColor(AppColors.notificationColor))
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setStyle(new Notification.DecoratedCustomViewStyle())
                        .setCustomContentView(normalView);
                if (settings.isNotifyAreaEnabled() && !fullScreen) {
                    builder.setCustomBigContentView(expandedView);
                }
                return builder.build();
            } else {
                // Below N, DecoratedCustomViewStyle is unavailable, and the same inputs, including
                // the channel ID, go to NotificationCompat.Builder instead.
                NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(service, channelId)
                        .setTicker(service.getString(tickerTextRes))
                        .setSmallIcon(iconRes)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setOngoing(true);
                compatBuilder.setContent(normalView);
                // Same buttons-on, not-full-screen condition as the other branches.
                if (settings.isNotifyAreaEnabled() && !fullScreen) {
                    compatBuilder.setCustomBigContentView(expandedView);
                }
                // In this branch the priority value is passed only on M and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    compatBuilder.setPriority(Notification.PRIORITY_MAX);
                }
                compatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                return compatBuilder.build();
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void createNotificationChannels() {
        // Channels exist only from O on; older versions use the per-notification settings in
        // buildNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Creating a channel whose ID already exists keeps the user's importance, sound and
        // similar settings, so changing the values below has no effect on existing installs.
        NotificationChannel waitChannel = new NotificationChannel(
                "NotificationChannel_wait",
                service.getString(AppStrings.channelWaitName),
                NotificationManager.IMPORTANCE_DEFAULT
        );

        NotificationChannel connectChannel = new NotificationChannel(
                "NotificationChannel_connect",
                service.getString(AppStrings.channelConnectName),
                NotificationManager.IMPORTANCE_DEFAULT
        );

        // Both ongoing channels are silent, with no vibration, light or badge, and are hidden from
        // the lockscreen.
        waitChannel.enableVibration(false);
        waitChannel.enableLights(false);
        waitChannel.setShowBadge(false);
        waitChannel.setSound(null, null);
        waitChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        connectChannel.enableVibration(false);
        connectChannel.enableLights(false);
        connectChannel.setShowBadge(false);
        connectChannel.setSound(null, null);
        connectChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        notificationManager.createNotificationChannel(waitChannel);
        notificationManager.createNotificationChannel(connectChannel);

        // High importance lets this notification appear as heads-up. Its ID must match the one
        // showFullScreenNotification posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationChannel fullScreenChannel = new NotificationChannel(
                    "NotificationChannel_start",
                    service.getString(AppStrings.channelStartName),
                    NotificationManager.IMPORTANCE_HIGH
            );
            fullScreenChannel.enableVibration(false);
            fullScreenChannel.enableLights(false);
            fullScreenChannel.setShowBadge(false);
            fullScreenChannel.setSound(null, null);
            // PRIVATE shows the notification on the lockscreen with its content hidden, unlike the
            // SECRET ongoing channels.
            fullScreenChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(fullScreenChannel);
        }
    }

    /**
     * Example with fullScreen false and buttons on: the collapsed view shows the text string, and
     * the expanded view shows the title with a fixed subtitle. With buttons off, the collapsed
     * view shows the title instead and is the only view attached.
     */
    private void bindTexts(
            RemoteViews normalView,
            RemoteViews expandedView,
            int iconRes,
            String collapsedTitle,
            String expandedTitle
    ) {
        if (fullScreen || !settings.isNotifyAreaEnabled()) {
            normalView.setTextViewText(ResIds.textTitle, collapsedTitle);
            // Only the full-screen collapsed layout gets a subtitle.
            if (fullScreen) {
                normalView.setTextViewText(ResIds.textSubtitle, service.getString(AppStrings.fullScreenSubtitle));
            }
        } else {
            normalView.setTextViewText(ResIds.textTitle, expandedTitle);
        }

        expandedView.setTextViewText(ResIds.textTitle, collapsedTitle);
        expandedView.setTextViewText(ResIds.textSubtitle, service.getString(AppStrings.expandedSubtitle));

        // DecoratedCustomViewStyle supplies the icon header from N on, so below N the layouts must
        // show iconRes themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            normalView.setImageViewResource(ResIds.imageIcon, iconRes);
            expandedView.setImageViewResource(ResIds.imageIcon, iconRes);
        }

        // In full-screen mode the tap target is set in buildNotification and the expanded view is
        // not attached, so no click wiring happens here.
        if (!fullScreen) {
            bindPrimaryClick(normalView, expandedView);
            bindAppButtons(normalView, expandedView);
            bindVolumeClick(normalView, expandedView);
            bindSecondaryClick(normalView, expandedView);
        }
    }

    /**
     * Targets the primary app by explicit package and class name. Both views ask for an identical
     * intent with request code 0, so they get the same PendingIntent.
     */
    private void bindPrimaryClick(RemoteViews normalView, RemoteViews expandedView) {
        Intent mainIntent = new Intent();
        AppInfo appInfo = settings.getPrimaryApp();
        mainIntent.setClassName(appInfo.getPackageName(), appInfo.getActivityName());

        normalView.setOnClickPendingIntent(
                ResIds.buttonPrimaryApp,
                PendingIntent.getActivity(
                        service,
                        0,
                        mainIntent,
                        pendingIntentFlags
                )
        );

        expandedView.setOnClickPendingIntent(
                ResIds.buttonPrimaryApp,
                PendingIntent.getActivity(
                        service,
                        0,
                        mainIntent,
                        pendingIntentFlags
                )
        );
    }

    /**
     * Mirrors bindPrimaryClick for the secondary app. Its component differs from the primary
     * app's, so the two PendingIntents stay separate despite sharing request code 0.
     */
    private void bindSecondaryClick(RemoteViews normalView, RemoteViews expandedView) {
        Intent secondaryIntent = new Intent();
        AppInfo appInfo = settings.getExtraApp();
        secondaryIntent.setClassName(appInfo.getPackageName(), appInfo.getActivityName());

        normalView.setOnClickPendingIntent(
                ResIds.buttonSecondaryApp,
                PendingIntent.getActivity(
                        service,
                        0,
                        secondaryIntent,
                        pendingIntentFlags
                )
        );

        expandedView.setOnClickPendingIntent(
                ResIds.buttonSecondaryApp,
                PendingIntent.getActivity(
                        service,
                        0,
                        secondaryIntent,
                        pendingIntentFlags
                )
        );
    }

    /**
     * Both views open ActivityVolumeChange through one shared PendingIntent.
     */
    private void bindVolumeClick(RemoteViews normalView, RemoteViews expandedView) {
        Intent volumeIntent = new Intent(service, ActivityVolumeChange.class);

        normalView.setOnClickPendingIntent(
                ResIds.buttonVolume,
                PendingIntent.getActivity(
                        service,
                        0,
                        volumeIntent,
                        pendingIntentFlags
                )
        );

        expandedView.setOnClickPendingIntent(
                ResIds.buttonVolume,
                PendingIntent.getActivity(
                        service,
                        0,
                        volumeIntent,
                        pendingIntentFlags
                )
        );
    }

    /**
     * With buttons disabled, the whole container is hidden in both views. Otherwise entry i fills
     * slot buttonIds[i], and an empty label marks an unused slot. Example: labels "A", "", "C"
     * give the collapsed view two icons and the expanded view a disabled placeholder in the
     * middle.
     */
    private void bindAppButtons(RemoteViews normalView, RemoteViews expandedView) {
        if (!settings.isNotifyAreaEnabled()) {
            normalView.setViewVisibility(ResIds.appButtonsContainer, View.GONE);
            expandedView.setViewVisibility(ResIds.appButtonsContainer, View.GONE);
            return;
        }

        List<AppInfo> apps = settings.getAppList();

        // Entries map to slots by position, which requires the list to hold no more entries than
        // buttonIds.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo appInfo = apps.get(i);

            if (appInfo.getName().isEmpty()) {
                normalView.setViewVisibility(buttonIds[i], View.GONE);
                expandedView.setImageViewResource(
                        buttonIds[i],
                        AppDrawables.appButtonEmpty
                );
                expandedView.setBoolean(
                        buttonIds[i],
                        "setEnabled",
                        false
                );
                continue;
            }

            // RemoteViews take a bitmap here, so each app icon drawable is converted first, once
            // for each view.
            normalView.setImageViewBitmap(
                    buttonIds[i],
                    EarphoneAssistUtils.drawableToBitmap(
                            service,
                            EarphoneAssistUtils.getAppIconFor(service, appInfo)
                    )
            );
            expandedView.setImageViewBitmap(
                    buttonIds[i],
                    EarphoneAssistUtils.drawableToBitmap(
                            service,
                            EarphoneAssistUtils.getAppIconFor(service, appInfo)
                    )
            );

            // Each slot launches its own fixed ActivityAppExec class rather than the listed app.
            // The classes differ, so the three slot PendingIntents never replace one another.
            normalView.setOnClickPendingIntent(
                    buttonIds[i],
                    PendingIntent.getActivity(
                            service,
                            0,
                            appIntents[i],
                            pendingIntentFlags
                    )
            );

            expandedView.setOnClickPendingIntent(
                    buttonIds[i],
                    PendingIntent.getActivity(
                            service,
                            0,
                            appIntents[i],
                            pendingIntentFlags
                    )
            );
            // Filled slots are enabled explicitly, matching the disabled state set for empty ones.
            expandedView.setBoolean(
                    buttonIds[i],
                    "setEnabled",
                    true
            );
        }
    }

    /**
     * Posts notification 2000 on NotificationChannel_start, with a full-screen intent plus Cancel
     * and Start actions, all aimed at ActivityAppFullScreenExec with different actions.
     * notificationId is sent as extra.APPLICATION_ID and used as the request code.
     * extra.NOTIFICATION_ID always carries 2000, the ID this notification is posted under.
     */
    public void showFullScreenNotification(AppInfo appInfo, int notificationId) {
        try {
            Intent fullScreenIntent = new Intent(
                    service,
                    ActivityAppFullScreenExec.class
            );
            fullScreenIntent.setAction("com.lannodor.EarphoneAssistCore.action.NOTIFICATION_FULLSCREEN");
            fullScreenIntent.putExtra("extra.APPLICATION_ID", notificationId);
            fullScreenIntent.putExtra(
                    "extra.NOTIFICATION_ID",
                    2000
            );

            // The three PendingIntents share request code notificationId but differ in action, so
            // they stay distinct. A repeat call with the same notificationId updates their extras
            // in place.
            PendingIntent fullScreenPendingIntent =
                    PendingIntent.getActivity(
                            service,
                            notificationId,
                            fullScreenIntent,
                            pendingIntentFlags
                    );

            Intent startAppIntent = new Intent(
                    service,
                    ActivityAppFullScreenExec.class
            );
            startAppIntent.setAction("com.lannodor.EarphoneAssistCore.action.NOTIFICATION_STARTAPP");
            startAppIntent.putExtra("extra.APPLICATION_ID", notificationId);
            startAppIntent.putExtra(
                    "extra.NOTIFICATION_ID",
                    2000
            );

            PendingIntent startAppPendingIntent =
                    PendingIntent.getActivity(
                            service,
                            notificationId,
                            startAppIntent,
                            pendingIntentFlags
                    );

            Intent cancelIntent = new Intent(
                    service,
                    ActivityAppFullScreenExec.class
            );
            cancelIntent.setAction("com.lannodor.EarphoneAssistCore.action.NOTIFICATION_CANCEL");
            cancelIntent.putExtra(
                    "extra.NOTIFICATION_ID",
                    2000
            );

            PendingIntent cancelPendingIntent =
                    PendingIntent.getActivity(
                            service,
                            notificationId,
                            cancelIntent,
                            pendingIntentFlags
                    );

            String title = service.getString(AppStrings.fullScreenTitle);
            // The format string receives the chosen app's label.
            String text = String.format(
                    service.getString(AppStrings.fullScreenTextFormat),
                    appInfo.getName()
            );

            // The channel-taking builder constructor needs O, and the channel itself is created
            // only on Q and above. setTimeoutAfter(30000L) makes the system remove the
            // notification after 30 seconds. CATEGORY_CALL together with the full-screen intent
            // marks it as urgent.
            Notification notification = new Notification.Builder(service, "NotificationChannel_start")
                    .setTicker(service.getString(tickerTextRes))
                    .setSmallIcon(AppDrawables.iconConnect)
                    .setColor(service.getColor(AppColors.notificationColor))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTimeoutAfter(30000L)
                    .setPriority(android.app.Notification.PRIORITY_MAX)
                    .setCategory(android.app.Notification.CATEGORY_CALL)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .addAction(
                            AppDrawables.iconCancel,
                            service.getString(AppStrings.actionCancel),
                            cancelPendingIntent
                    )
                    .addAction(
                            AppDrawables.iconStartApp,
                            service.getString(AppStrings.actionStartApp),
                            startAppPendingIntent
                    )
                    .build();

            // Reusing ID 2000 replaces any earlier full-screen notification, and it is the ID
            // cancelNotifications clears.
            notificationManager.notify(
                    2000,
                    notification
            );
        } catch (Exception e) {
            // Any failure while building or posting is shown as a toast and not rethrown.
            EarphoneAssistUtils.showToastById(service, AppStrings.fullScreenNotificationError);
        }
    }
}
