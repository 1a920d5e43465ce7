/*
 * Exposes widget control to React Native JavaScript under the module name "LumiWidgetsManager".
 * Each method writes to the same private "data" SharedPreferences that the provider and row
 * service read. Every method except setWidgetConfigApi then broadcasts an action to
 * LumiWidgetProvider that carries the IDs of all placed instances. Login and logout commit
 * synchronously before broadcasting; setWidgetData uses apply, whose in-memory change is visible
 * at once to readers in this process. setWidgetConfigApi must have stored "linkApi" and "headers"
 * before a scene tap can send its request.
 */
package com.drabevan.luxsmartwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LumiWidgetsManager extends ReactContextBaseJavaModule {
    /**
     * Used only to reach the shared preferences; the broadcasts go through the current activity's
     * application context.
     */
    ReactApplicationContext context;

    public LumiWidgetsManager(ReactApplicationContext reactContext){
        super(reactContext);
        context = reactContext;
    }

    /**
     * Needs a foreground activity: if getCurrentActivity() is null, the call throws and is caught
     * and printed after the flag has already been committed, so no broadcast goes out.
     */
    @ReactMethod
    public void loginWidget() {
        try {
            SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("login",true);
            editor.commit();

            Intent updateWidget = new Intent(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class);
            updateWidget.setAction(LumiWidgetProvider.LOGIN_ACTION);
            // Sends every placed instance's ID so the provider can notify each of their row
            // collections; with no widget placed the array is empty.
            updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getCurrentActivity().getApplicationContext()).getAppWidgetIds(new ComponentName(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class)));
            getCurrentActivity().getApplicationContext().sendBroadcast(updateWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored scenes to "[]" along with the flag, so later row reloads find no stored
     * scenes.
     */
    @ReactMethod
    public void logoutWidget() {
        try {
            SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("login",false);
            editor.putString("widgetData","[]");
            editor.commit();

            Intent updateWidget = new Intent(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class);
            updateWidget.setAction(LumiWidgetProvider.LOGOUT_ACTION);
            updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getCurrentActivity().getApplicationContext()).getAppWidgetIds(new ComponentName(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class)));
            getCurrentActivity().getApplicationContext().sendBroadcast(updateWidget);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of objects with "key" and "name", plus "body" for rows that can be
     * tapped; the string is stored as given and parsed only when read.
     */
    @ReactMethod
    public void setWidgetData(String data) {
        try {
            SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("widgetData",data);
            editor.apply();

            Intent updateWidget = new Intent(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class);
            updateWidget.setAction(LumiWidgetProvider.CHANGE_DATA_ACTION);
            updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getCurrentActivity().getApplicationContext()).getAppWidgetIds(new ComponentName(getCurrentActivity().getApplicationContext(), LumiWidgetProvider.class)));
            getCurrentActivity().getApplicationContext().sendBroadcast(updateWidget);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Expects a JSON object with a "linkApi" string and a "headers" object; no broadcast is needed
     * because each tap reads it fresh.
     */
    @ReactMethod
    public void setWidgetConfigApi(String data) {
        try {
            SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("widgetConfigApi",data);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    @NonNull
    public String getName() {
        // JavaScript reaches these methods through this name.
        return "LumiWidgetsManager";
    }
}
