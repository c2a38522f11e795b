package ru.fendeza.vpn.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Delegates all drawing to FendezaWidgetRenderer, so widget state lives in one place.
 */
public final class FendezaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FendezaWidgetRenderer.update(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        FendezaWidgetRenderer.updateAll(context);
    }
}
