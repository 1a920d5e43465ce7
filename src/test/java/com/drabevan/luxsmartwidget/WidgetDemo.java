/*
 * Runs the whole flow once and prints each step. It places a logged-out widget, configures the
 * scene API, logs in and supplies three scenes, lists the tiles, taps a scene tile and then the
 * add tile, and finally logs out. Printing stands in for asserts. The calls are ordered so that
 * the activity is resumed before the module acts and the main looper is idled after each change.
 */
package com.drabevan.luxsmartwidget;

import static com.drabevan.luxsmartwidget.WidgetHostShadow.awaitToast;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.placeWidget;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.stackFactory;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.tap;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.tile;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.luxsmart.MainActivity;
import com.luxsmart.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sceneapi.SceneApiServer;

/**
 * The README's start: plays Android's and the app's JavaScript's part once and prints what the
 * widget shows. Run with: mvn -q test -Dtest=WidgetDemo
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetDemo {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void printState(View widget) {
        // The login button's visibility alone decides which of the two states is reported.
        System.out.println("widget shows: " + (widget.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE
                ? "the login button" : "the scene stack"));
    }

    @Test
    public void run() throws Exception {
        // A free port is used, and linkApi is built from it below.
        SceneApiServer api = new SceneApiServer(0);
        View widget = placeWidget(app, false);
        printState(widget);

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // The activity is resumed before any module call, since without a current activity login
        // would be saved but the widget left unchanged.
        reactContext.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());
        LumiWidgetsManager module = (LumiWidgetsManager) new LumiWidgetsPackage().createNativeModules(reactContext).get(0);
        module.setWidgetConfigApi("{\"linkApi\":\"http://127.0.0.1:" + api.port() + "/scenes/activate\","
                + "\"headers\":{\"Authorization\":\"Bearer demo\"}}");
        module.loginWidget();
        module.setWidgetData("[{\"key\":\"morning\",\"name\":\"Good morning\",\"body\":{\"sceneId\":1}},"
                + "{\"key\":\"movie\",\"name\":\"Movie night\",\"body\":{\"sceneId\":2}},"
                + "{\"key\":\"away\",\"name\":\"Away\",\"body\":{\"sceneId\":3}}]");
        // This delivers the login and data updates that were queued by the calls above.
        shadowOf(Looper.getMainLooper()).idle();
        printState(widget);

        AdapterView<?> stack = widget.findViewById(R.id.stack_view);
        // The factory is built from the intent the stack's adapter actually holds, as a launcher
        // would.
        RemoteViewsFactory factory = stackFactory(((RemoteViewsAdapter) stack.getAdapter()).getRemoteViewsServiceIntent());
        // Three scenes plus the add tile print tiles 0 through 3.
        for (int i = 0; i < factory.getCount(); i++) {
            System.out.println("tile " + i + ": " + ((TextView) tile(app, factory, i).findViewById(R.id.textItem)).getText());
        }

        tap(app, tile(app, factory, 1));
        // Tile 1 is Movie night, which posts {"sceneId":2}. Waiting for the server to receive it
        // lets the toast that follows report that request.
        api.received.poll(10, TimeUnit.SECONDS);
        System.out.println("tapped tile 1, toast: " + awaitToast());
        // With three scenes, position 3 is the add tile, which starts the app through its deep
        // link.
        tap(app, tile(app, factory, 3));
        System.out.println("tapped the add tile, started: " + shadowOf(app).getNextStartedActivity().getDataString());

        module.logoutWidget();
        shadowOf(Looper.getMainLooper()).idle();
        printState(widget);
        // Stopping the server releases its port and its listener thread.
        api.stop();
    }
}
