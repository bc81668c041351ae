/*
 * Updates every home-screen instance of the widget with a RemoteViews layout of its own. Tapping its
 * image launches ActivityConfirm. Each widget id gets its own PendingIntent, with the id used both
 * as the request code and as the EXTRA_APPWIDGET_ID extra.
 */
package com.lannodor.EarphoneAssistant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetMain extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setViewVisibility(R.id.widget_imageview, View.VISIBLE);
            views.setImageViewResource(R.id.widget_imageview, R.drawable.ic_widget);
            Intent intent = new Intent(context, ActivityConfirm.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            int flags;
            // FLAG_IMMUTABLE is added from API 23 on. FLAG_UPDATE_CURRENT makes a matching
            // existing PendingIntent take the new extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, flags);
            views.setOnClickPendingIntent(R.id.widget_imageview, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
