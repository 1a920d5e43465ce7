/*
 * Drives a home-screen widget whose stack view lists scenes, with its state kept in the private
 * "data" SharedPreferences. onUpdate builds each instance. It shows either the login button or the
 * stack according to the stored "login" flag, points the stack at LumiWidgetService for its rows,
 * and sets a broadcast template so that a tapped row comes back to onReceive as TOAST_ACTION.
 * onReceive then either opens the extension deep link or POSTs the row's stored "body" to the
 * endpoint and headers stored under "widgetConfigApi". It also handles the login, logout and
 * data-change broadcasts sent by LumiWidgetsManager.
 */
package com.drabevan.luxsmartwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.luxsmart.MainActivity;
import com.luxsmart.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance state; each callback works only from SharedPreferences and the incoming
 * intent's extras.
 */
public class LumiWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the per-row click broadcast; a tap leads to a scene request or the add-scene link,
     * and a toast appears only as the request's result.
     */
    public static final String TOAST_ACTION = "TOAST_ACTION";
    public static final String LOGOUT_ACTION = "LOGOUT_ACTION";
    public static final String LOGIN_ACTION = "LOGIN_ACTION";
    public static final String CHANGE_DATA_ACTION = "CHANGE_DATA_ACTION";
    /**
     * Row position put in by each row's fill-in intent and used as the index into the stored
     * widgetData array.
     */
    public static final String EXTRA_ITEM = "EXTRA_ITEM";
    /**
     * Row key from the fill-in intent; the value "add_scene" marks the extra row that opens the
     * extension link instead of sending a request.
     */
    public static final String EXTRA_SCENE_KEY = "EXTRA_SCENE_KEY";

    /**
     * Deep link opened both by the empty view and by the add-scene row.
     */
    private final String LUMI_SCHEMA_EXTENSION = "lumi://tabbar/tab_5/extension";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(TOAST_ACTION)) {
            // Defaults to 0 when absent, which would select the first stored scene.
            final int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);
            String sceneKey = intent.getStringExtra(EXTRA_SCENE_KEY);
            Log.d("sceneKey",sceneKey);
            // The add-scene row has no entry in widgetData, so it must be handled before the index
            // lookup below; the service appends it after the stored scenes when there are fewer
            // than six.
            if (sceneKey.equals("add_scene")){
                Intent addSceneIntent = new Intent(Intent.ACTION_VIEW);
                // Required because the activity is started from a receiver context, which has no
                // task of its own.
                addSceneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addSceneIntent.setData(Uri.parse(LUMI_SCHEMA_EXTENSION));
                context.startActivity(addSceneIntent);
                return;
            }else {
                try {
                    SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    // The defaults "[]" and "{}" parse, but the later getJSONObject and getString
                    // calls then throw JSONException, which is caught at the end, so the tap sends
                    // no request and shows no toast.
                    String widgetData = pref.getString("widgetData", "[]");
                    String apiConfig = pref.getString("widgetConfigApi", "{}");
                    final JSONArray widgetJson = new JSONArray(widgetData);
                    // The row position is used directly as the array index; this lines up because
                    // the service builds its rows from the same array in the same order, e.g.
                    // tapping the third row reads widgetJson[2].
                    JSONObject selected = widgetJson.getJSONObject(viewIndex);
                    String body = selected.getString("body");
                    Log.d("API_DEBUG",body);
                    JSONObject configApi = new JSONObject(apiConfig);
                    final String linkApi = configApi.getString("linkApi");
                    final JSONObject headers = configApi.getJSONObject("headers");
                    Log.d("API_DEBUG_HEADER",linkApi);
                    Log.d("API_DEBUG_HEADER",headers+"");
                    // Parsing and re-serialising the "body" string requires it to be a JSON object
                    // (else JSONException) and yields the compact text sent as the POST payload.
                    final String requestBody = new JSONObject(body).toString();
                    // A new queue per tap; each listener stops it once its single request has
                    // finished.
                    final RequestQueue queue = Volley.newRequestQueue(context);
                    StringRequest sr = new StringRequest(Request.Method.POST,linkApi, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("________", response);
                            queue.stop();
                            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.active_scene_success), Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast toast = Toast.makeText(context, R.string.active_scene_error, Toast.LENGTH_SHORT);
                            toast.show();
                            Log.e("________", error + "");
                            queue.stop();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String > params = new HashMap<String, String>();
                            Iterator<String> it = headers.keys();
                            while (it.hasNext()) {
                                String k = it.next();
                                try {
                                    String v = headers.getString(k);
                                    params.put(k, v );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            return params;
                        }
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // An empty string sends no payload; otherwise the JSON text goes
                                // out as UTF-8 bytes.
                                return requestBody.equalsIgnoreCase("") ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                                // Falls back to Volley's default body if UTF-8 is reported
                                // unsupported.
                                return super.getBody();
                            }
                        }
                    };
                    // Returns at once; the result arrives later on one of the listeners above,
                    // which shows the toast.
                    queue.add(sr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent by loginWidget after it stores login=true; swaps the login button for the stack and
        // has the row service reload its data.
        if (intent.getAction().equals(LOGIN_ACTION)) {
            try {
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lumi_life_widget);
                views.setViewVisibility(R.id.btnLogin, View.GONE);
                views.setViewVisibility(R.id.stack_view, View.VISIBLE);

                ComponentName name = new ComponentName(context, LumiWidgetProvider.class);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // Changes only these visibilities on every instance, so the adapter and click
                // intents that onUpdate set stay.
                widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(name), views);
                // Makes the row factories run onDataSetChanged, so the stack shows the current
                // widgetData.
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Hides the stack and shows the login button on every instance; the sender has already
        // reset the stored scenes to "[]".
        if (intent.getAction().equals(LOGOUT_ACTION)) {
            try {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lumi_life_widget);
                views.setViewVisibility(R.id.stack_view, View.GONE);
                views.setViewVisibility(R.id.btnLogin, View.VISIBLE);

                ComponentName name = new ComponentName(context, LumiWidgetProvider.class);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(name), views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sent after setWidgetData stores new JSON; only the rows reload, and the layout and click
        // handlers stay as onUpdate set them.
        if (intent.getAction().equals(CHANGE_DATA_ACTION)) {
            try {
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Lets the base class dispatch the standard widget broadcasts, such as update, to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Rebuilds each instance's full layout; updateAppWidget replaces the earlier views, so the
     * visibilities, click intents, adapter and template are all set again here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String widgetData = pref.getString("widgetData", "[]");
        // Read once for all instances; false until loginWidget stores true.
        Boolean loginState = pref.getBoolean("login", false);
        for (int appWidgetId : appWidgetIds) {
            try {
                final JSONArray widgetJson = new JSONArray(widgetData);
                Intent intent = new Intent(context, LumiWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Putting the intent's own URI form into its data makes the intents for different
                // widget IDs unequal, so each instance gets its own row factory instead of sharing
                // one.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                Intent intentOpenApp = new Intent(context, MainActivity.class);
                Intent addSceneIntent = new Intent(Intent.ACTION_VIEW);
                addSceneIntent.setData(Uri.parse(LUMI_SCHEMA_EXTENSION));
                // Both activity PendingIntents use request code 0 but differ in target, so they
                // stay distinct.
                PendingIntent pendingAddSceneIntent = PendingIntent.getActivity(context, 0, addSceneIntent,0);
                PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lumi_life_widget);
                // Exactly one of the login button and the stack is visible, matching what
                // LOGIN_ACTION and LOGOUT_ACTION set later.
                if (loginState) {
                    views.setViewVisibility(R.id.btnLogin, View.GONE);
                    views.setViewVisibility(R.id.stack_view,View.VISIBLE);
                }
                if (!loginState) {
                    views.setViewVisibility(R.id.stack_view, View.GONE);
                    views.setViewVisibility(R.id.btnLogin,View.VISIBLE);
                }
                // Shown in place of the stack when the adapter reports no rows; tapping it opens
                // the extension link.
                views.setEmptyView(R.id.stack_view, R.id.empty_view);
                views.setOnClickPendingIntent(R.id.btnLogin, openAppPendingIntent);
                views.setOnClickPendingIntent(R.id.openApp,openAppPendingIntent);
                views.setOnClickPendingIntent(R.id.empty_view,pendingAddSceneIntent);
                views.setRemoteAdapter(R.id.stack_view,intent);
                // Template shared by all rows; each row's fill-in intent adds EXTRA_ITEM and
                // EXTRA_SCENE_KEY, and FLAG_UPDATE_CURRENT replaces the extras of a matching
                // existing PendingIntent.
                final Intent toastIntent = new Intent(context,LumiWidgetProvider.class);
                toastIntent.setAction(LumiWidgetProvider.TOAST_ACTION);
                toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                final PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0,
                        toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Row taps become TOAST_ACTION broadcasts to this provider, handled at the top of
                // onReceive.
                views.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing to set up or release, since all state lives in SharedPreferences.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
