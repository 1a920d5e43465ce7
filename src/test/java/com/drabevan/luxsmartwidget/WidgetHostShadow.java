package com.drabevan.luxsmartwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.luxsmart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the launcher's part that Robolectric's AppWidgetManager leaves out: a partial update is
 * merged into each widget's stored views, and a data change is recorded per widget id. Its helpers
 * place a widget, lay out the stack's tiles and tap one, as a launcher does.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    public static final List<Integer> dataChanged = new ArrayList<>();

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews stored = ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
            stored.mergeRemoteViews(views);
            updateAppWidget(appWidgetId, stored);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int appWidgetId : appWidgetIds) {
            dataChanged.add(appWidgetId);
        }
    }

    /** Places one widget with the given login state and returns its view. */
    public static View placeWidget(Application app, boolean login) {
        app.getSharedPreferences("data", 0).edit().putBoolean("login", login).commit();
        dataChanged.clear();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Recreated once, so that the stack gets its adapter; later updates are reapplied to it.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View widget = widgets.getViewFor(widgets.createWidget(LumiWidgetProvider.class, R.layout.lumi_life_widget));
        widgets.setAlwaysRecreateViewsDuringUpdate(false);
        return widget;
    }

    /** The stack's factory, from the service that its adapter intent names. */
    public static RemoteViewsFactory stackFactory(Intent adapterIntent) {
        RemoteViewsFactory factory = Robolectric.setupService(LumiWidgetService.class).onGetViewFactory(adapterIntent);
        factory.onCreate();
        return factory;
    }

    /** The tile at the position, laid out as a child of the stack. */
    public static View tile(Application app, RemoteViewsFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app, new FrameLayout(app));
    }

    public static Intent fillIn(View tile) {
        return ((RemoteViews.RemoteResponse) tile.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(tile).first;
    }

    /** Sends the stack's click template, filled in by the tile, and delivers it. */
    public static void tap(Application app, View tile) {
        app.sendBroadcast(new Intent(app, LumiWidgetProvider.class).setAction(LumiWidgetProvider.TOAST_ACTION)
                .putExtras(fillIn(tile)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a toast shows, for up to ten seconds, and returns its text. */
    public static String awaitToast() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
