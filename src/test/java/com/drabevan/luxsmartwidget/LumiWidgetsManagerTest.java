/*
 * Calls LumiWidgetsManager as JavaScript would, obtaining it through LumiWidgetsPackage, and
 * checks both what each call stores in the "data" preferences and how a placed widget changes.
 * Login and logout must switch the widget between the login button and the scene stack. New scene
 * data must trigger a data-change notification, which WidgetHostShadow records per widget id.
 * These changes happen only while the React context holds a current activity, which resumeApp
 * provides. Rebuilding the widget from its stored views checks that partial updates were merged
 * into them and not merely applied to the live view.
 */
package com.drabevan.luxsmartwidget;

import static com.drabevan.luxsmartwidget.WidgetHostShadow.placeWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.luxsmart.MainActivity;
import com.luxsmart.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class LumiWidgetsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the module writes, so assertions read it directly.
     */
    private final SharedPreferences data = app.getSharedPreferences("data", 0);
    /**
     * The context has no current activity until resumeApp runs.
     */
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    private LumiWidgetsManager module;

    @Before
    public void registerModule() {
        // The package returns a single module, and its name is the one JavaScript looks it up by.
        module = (LumiWidgetsManager) new LumiWidgetsPackage().createNativeModules(reactContext).get(0);
        assertEquals("LumiWidgetsManager", module.getName());
    }

    private void resumeApp() {
        // setup takes MainActivity through create, start and resume, and onHostResume makes it the
        // context's current activity.
        reactContext.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The widget's view rebuilt from its stored views, as a launcher does when it restarts. */
    private View rebuiltWidget(int widgetId) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The view is rebuilt from the last RemoteViews the shadow stored, so it shows only
        // updates that were merged into those stored views.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void loginShowsStackAndRefreshesIt() {
        View widget = placeWidget(app, false);
        int widgetId = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, LumiWidgetProvider.class))[0];
        resumeApp();
        module.loginWidget();
        // Idling the main looper delivers queued broadcasts and runs their updates before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(data.getBoolean("login", false));
        assertEquals(View.GONE, widget.findViewById(R.id.btnLogin).getVisibility());
        assertNotNull(((AdapterView<?>) widget.findViewById(R.id.stack_view)).getAdapter());
        // Exactly one notification is expected, and it has to be for this widget's id.
        assertEquals(Collections.singletonList(widgetId), WidgetHostShadow.dataChanged);
        // The adapter must survive a rebuild, not just be present on the live view.
        assertNotNull(((AdapterView<?>) rebuiltWidget(widgetId).findViewById(R.id.stack_view)).getAdapter());
    }

    @Test
    public void logoutEmptiesScenesAndShowsLoginButton() {
        View widget = placeWidget(app, true);
        int widgetId = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, LumiWidgetProvider.class))[0];
        data.edit().putString("widgetData", "[{\"key\":\"a\",\"name\":\"A\"}]").commit();
        resumeApp();
        module.logoutWidget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(data.getBoolean("login", true));
        // Logout replaces the stored scene before it with an empty array.
        assertEquals("[]", data.getString("widgetData", null));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnLogin).getVisibility());
        // The login button's click has to survive a rebuild as well.
        rebuiltWidget(widgetId).findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetDataIsStoredAndStackRefreshed() {
        placeWidget(app, true);
        resumeApp();
        module.setWidgetData("[{\"key\":\"a\",\"name\":\"A\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"key\":\"a\",\"name\":\"A\"}]", data.getString("widgetData", null));
        assertEquals(1, WidgetHostShadow.dataChanged.size());
    }

    @Test
    public void configApiIsStoredForTileTaps() {
        // Nothing needs to be placed or resumed first; the JSON is stored verbatim for later tile
        // taps.
        module.setWidgetConfigApi("{\"linkApi\":\"http://127.0.0.1:1/\",\"headers\":{}}");
        assertEquals("{\"linkApi\":\"http://127.0.0.1:1/\",\"headers\":{}}", data.getString("widgetConfigApi", null));
    }

    @Test
    public void withoutActivityLoginIsSavedButNoBroadcastGoesOut() {
        // resumeApp is skipped here, so the module has no current activity.
        View widget = placeWidget(app, false);
        module.loginWidget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(data.getBoolean("login", false));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnLogin).getVisibility());
        // The flag is saved, but the widget keeps its login button and no data-change notification
        // is recorded.
        assertTrue(WidgetHostShadow.dataChanged.isEmpty());
    }
}
