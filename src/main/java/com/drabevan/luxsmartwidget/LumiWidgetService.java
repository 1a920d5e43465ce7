package com.drabevan.luxsmartwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.luxsmart.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Supplies the tiles of the widget's stack view from the "widgetData" preference.
 */
public class LumiWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Looks up a drawable whose name equals the given string (here a scene key). Returns 0 when
     * none exists.
     */
    int getDrawable(Context context, String name) {
        Resources resources = context.getResources();
        final int resourceId = resources.getIdentifier(name, "drawable",
                context.getPackageName());
        Log.d("resourceId",resourceId+"");
        return resourceId;
    }

    /**
     * Holds one WidgetItem per scene and, while there is room, a trailing add_scene tile.
     */
    class GridRemoteViewsFactory implements
            RemoteViewsService.RemoteViewsFactory {
        private int mAppWidgetIds;
        private List<WidgetItem> mWidgetItems = new ArrayList<WidgetItem>();
        private Context mContext;
        private int mAppWidgetId;

        public GridRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetIds = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Initialize the data set.
        public void onCreate() {
            try {
                SharedPreferences pref = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
                String widgetData = pref.getString("widgetData", "[]");
                JSONArray widgetJson = new JSONArray(widgetData);
                // An entry missing key or name throws and ends the loop, and the items read before
                // it are kept.
                for (int i = 0; i < widgetJson.length(); i++) {
                    String key = widgetJson.getJSONObject(i).getString("key");
                    String name = widgetJson.getJSONObject(i).getString("name");
                    mWidgetItems.add(new WidgetItem(key, name));
                }
                // The add tile appears only while there are fewer than six scenes: 4 scenes give 5
                // tiles, 6 scenes give 6. Here getResources() is the enclosing service's.
                if (widgetJson.length() < 6){
                    String name = getResources().getString(R.string.add_scenes);
                    mWidgetItems.add(new WidgetItem("add_scene", name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // Given the position (index) of a WidgetItem in the array, use the
        // item's text value in combination with the app widget item XML file
        // to construct a RemoteViews object.
        public RemoteViews getViewAt(int position) {
            // position will always range from 0 to getCount() - 1.

            // We construct a remote views item based on our widget item xml file, and set the
            // text based on the position.
            RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                    R.layout.widget_item);
            Log.d("RemoteViews",mWidgetItems.get(position).key+"");
            rv.setImageViewResource(R.id.imageItem,getDrawable(mContext,mWidgetItems.get(position).key));
            rv.setTextViewText(R.id.textItem, mWidgetItems.get(position).name);
            String viewKey = mWidgetItems.get(position).key;
            // Next, we set a fill-intent which will be used to fill-in the pending intent template
            // which is set on the collection view in LumiWidgetProvider.
            Bundle extras = new Bundle();
            // The provider uses this position as the index into widgetData and uses the key to
            // spot the add_scene tile.
            extras.putInt(LumiWidgetProvider.EXTRA_ITEM, position);
            extras.putString(LumiWidgetProvider.EXTRA_SCENE_KEY, viewKey);
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            // Return the remote views object.
            return rv;
        }

        // Returns the number of types of Views that will be
        // returned by this factory.
        public int getViewTypeCount() {
            // Every tile uses the single widget_item layout.
            return 1;
        }
        public void onDataSetChanged() {
            try {
                SharedPreferences pref = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
                String widgetData = pref.getString("widgetData", "[]");
                JSONArray widgetJson = new JSONArray(widgetData);
                // A parse failure throws before the list is cleared, so the old list stays. Unlike
                // onCreate, an empty array clears everything, including the add tile, so the
                // stack's empty view shows instead.
                if (widgetJson.length() > 0) {
                    mWidgetItems.clear();
                    for (int i = 0; i < widgetJson.length(); i++) {
                        String key = widgetJson.getJSONObject(i).getString("key");
                        String name = widgetJson.getJSONObject(i).getString("name");
                        mWidgetItems.add(new WidgetItem(key, name));
                    }
                    if (widgetJson.length() < 6){
                        String name = getResources().getString(R.string.add_scenes);
                        mWidgetItems.add(new WidgetItem("add_scene", name));
                    }
                }else {
                    mWidgetItems.clear();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Called when the last RemoteViewsFactory is dropped from the collection.
        public void onDestroy() {
            mWidgetItems.clear();
        }

        public int getCount() {
            return mWidgetItems.size();
        }





        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return null;
        }



        /**
         * Ids are positions, so a tile's id follows its slot, not its scene.
         */
        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

    }
}
