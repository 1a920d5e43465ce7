/*
 * Checks the tiles that the stack's factory builds from the "widgetData" preference: one tile per
 * scene with that scene's name and fill-in extras, followed by an add tile. Each test writes the
 * JSON first and then builds a factory through WidgetHostShadow.stackFactory, which also runs
 * onCreate.
 */
package com.drabevan.luxsmartwidget;

import static com.drabevan.luxsmartwidget.WidgetHostShadow.fillIn;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.stackFactory;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.luxsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LumiWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With sceneCount 2 the JSON is [{"key":"scene0","name":"Scene
     * 0"},{"key":"scene1","name":"Scene 1"}]. The scenes carry no body, since only tile contents
     * are checked here.
     */
    private RemoteViewsFactory factoryWith(int sceneCount) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < sceneCount; i++) {
            json.append(i > 0 ? "," : "").append("{\"key\":\"scene").append(i).append("\",\"name\":\"Scene ").append(i).append("\"}");
        }
        app.getSharedPreferences("data", 0).edit().putString("widgetData", json.append("]").toString()).commit();
        return stackFactory(new Intent());
    }

    private static String text(View tile) {
        return ((TextView) tile.findViewById(R.id.textItem)).getText().toString();
    }

    @Test
    public void oneTilePerSceneThenAddTile() {
        RemoteViewsFactory factory = factoryWith(2);
        // Two scenes plus the add tile make three.
        assertEquals(3, factory.getCount());
        View scene = tile(app, factory, 1);
        assertEquals("Scene 1", text(scene));
        // Scene tiles carry no image, while the add tile does.
        assertNull(((ImageView) scene.findViewById(R.id.imageItem)).getDrawable());
        // The fill-in intent carries both the tile's position and its scene key, which the
        // provider's tap handler reads.
        assertEquals(1, fillIn(scene).getIntExtra(LumiWidgetProvider.EXTRA_ITEM, -1));
        assertEquals("scene1", fillIn(scene).getStringExtra(LumiWidgetProvider.EXTRA_SCENE_KEY));

        View add = tile(app, factory, 2);
        assertEquals(app.getString(R.string.add_scenes), text(add));
        ImageView addImage = add.findViewById(R.id.imageItem);
        // getCreatedFromResId shows that the drawable was loaded from the add_scene resource.
        assertEquals(R.drawable.add_scene, shadowOf(addImage.getDrawable()).getCreatedFromResId());
        assertEquals("add_scene", fillIn(add).getStringExtra(LumiWidgetProvider.EXTRA_SCENE_KEY));
    }

    @Test
    public void sixScenesLeaveNoAddTile() {
        // Six scenes give exactly six tiles, so no add tile follows them.
        assertEquals(6, factoryWith(6).getCount());
    }

    @Test
    public void emptyDataLeavesNoTileAndBadJsonKeepsList() {
        RemoteViewsFactory factory = factoryWith(2);
        // Text that isn't JSON leaves the three earlier tiles in place instead of clearing them.
        app.getSharedPreferences("data", 0).edit().putString("widgetData", "not json").commit();
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        app.getSharedPreferences("data", 0).edit().putString("widgetData", "[]").commit();
        factory.onDataSetChanged();
        // An empty array gives no tiles at all, not even the add tile.
        assertEquals(0, factory.getCount());
    }
}
