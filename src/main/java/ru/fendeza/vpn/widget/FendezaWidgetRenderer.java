/*
 * Builds the home-screen widget's views from the stored VPN connection state and pushes them to
 * each placed widget. updateAll looks up the widget IDs registered for FendezaWidgetProvider and
 * calls update, which builds fresh RemoteViews for each ID. Taps on the widget or its button
 * broadcast a toggle to FendezaWidgetToggleReceiver.
 */
package ru.fendeza.vpn.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.fendeza.vpn.R;
import ru.fendeza.vpn.vpn.VpnConnectionStateStore;
import ru.fendeza.vpn.vpn.VpnEvents;

public final class FendezaWidgetRenderer {
    private static final int TOGGLE_REQUEST_CODE = 7_201;

    private FendezaWidgetRenderer() {}

    public static void updateAll(Context context) {
        Context appContext = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, FendezaWidgetProvider.class));
        // No widgets are placed, so there is nothing to push.
        if (ids == null || ids.length == 0) {
            return;
        }
        update(appContext, manager, ids);
    }

    public static void update(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildRemoteViews(context);
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    private static RemoteViews buildRemoteViews(Context context) {
        String state = VpnConnectionStateStore.getState(context);
        // Each flag matches one stored state; any other value, such as disconnected, leaves all
        // three false and shows the off texts.
        boolean connected = VpnEvents.STATE_CONNECTED.equals(state);
        boolean busy = VpnEvents.STATE_CONNECTING.equals(state);
        boolean error = VpnEvents.STATE_ERROR.equals(state);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fendeza_widget);
        views.setTextViewText(R.id.fendezaWidgetTitle, context.getString(R.string.widget_title));
        views.setTextViewText(R.id.fendezaWidgetStatus, statusText(context, connected, busy, error));
        views.setTextViewText(R.id.fendezaWidgetButton, buttonText(context, connected, busy));
        // Connecting shares the active look and the turn-off label, since a tap while connecting
        // stops the attempt in the toggle receiver.
        views.setInt(
                R.id.fendezaWidgetButton,
                "setBackgroundResource",
                connected || busy
                        ? R.drawable.fendeza_widget_button_active
                        : R.drawable.fendeza_widget_button
        );

        // The fixed request code with FLAG_UPDATE_CURRENT makes every widget share one
        // PendingIntent; FLAG_IMMUTABLE keeps its intent from being altered when sent.
        PendingIntent toggleIntent = PendingIntent.getBroadcast(
                context,
                TOGGLE_REQUEST_CODE,
                new Intent(context, FendezaWidgetToggleReceiver.class)
                        .setAction(FendezaWidgetToggleReceiver.ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Both the whole widget and its button trigger the toggle.
        views.setOnClickPendingIntent(R.id.fendezaWidgetRoot, toggleIntent);
        views.setOnClickPendingIntent(R.id.fendezaWidgetButton, toggleIntent);
        return views;
    }

    private static String statusText(Context context, boolean connected, boolean busy, boolean error) {
        // Priority is connected, then connecting, then error, which points the user to the app.
        if (connected) {
            return context.getString(R.string.widget_status_on);
        }
        if (busy) {
            return context.getString(R.string.widget_status_connecting);
        }
        if (error) {
            return context.getString(R.string.widget_status_open_app);
        }
        return context.getString(R.string.widget_status_off);
    }

    private static String buttonText(Context context, boolean connected, boolean busy) {
        return connected || busy
                ? context.getString(R.string.widget_button_turn_off)
                : context.getString(R.string.widget_button_turn_on);
    }
}
