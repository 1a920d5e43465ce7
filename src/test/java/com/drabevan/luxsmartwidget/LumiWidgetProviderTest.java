/*
 * Checks the widget's provider as a launcher would drive it: a placed widget shows the login
 * button or the scene stack depending on the stored login flag, its buttons start MainActivity,
 * and tapping a tile either opens the add-scene deep link or posts that scene's body to the
 * configured linkApi. WidgetHostShadow places the widget, lays out tiles and delivers the tap
 * broadcast. SceneApiServer records each request it receives, and awaitToast reads the toast that
 * reports the outcome.
 */
package com.drabevan.luxsmartwidget;

import static com.drabevan.luxsmartwidget.WidgetHostShadow.awaitToast;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.placeWidget;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.stackFactory;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.tap;
import static com.drabevan.luxsmartwidget.WidgetHostShadow.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViewsAdapter;

import com.luxsmart.MainActivity;
import com.luxsmart.R;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sceneapi.SceneApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class LumiWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the tests that start a server set this; the null check lets stopApi run after the other
     * tests too.
     */
    private SceneApiServer api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    /** Taps the tile at the position among two scenes, with the given linkApi, if any. */
    private void tapTile(int position, String linkApi) {
        // Two scenes give three tiles: positions 0 and 1 are Home and Away, and position 2 is the
        // add tile. A null linkApi stores null, which SharedPreferences treats as removing the
        // key, so no config is left behind.
        app.getSharedPreferences("data", 0).edit()
                .putString("widgetData", "[{\"key\":\"s1\",\"name\":\"Home\",\"body\":{\"id\":1}},"
                        + "{\"key\":\"s2\",\"name\":\"Away\",\"body\":{\"id\":2}}]")
                .putString("widgetConfigApi", linkApi == null ? null
                        : "{\"linkApi\":\"" + linkApi + "\",\"headers\":{\"token\":\"abc\"}}")
                .commit();
        // The factory is built from an empty intent, because the tile's fill-in extras alone
        // decide what the tap does.
        tap(app, tile(app, stackFactory(new Intent()), position));
    }

    @Test
    public void loggedOutWidgetShowsLoginButton() {
        View widget = placeWidget(app, false);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void loggedInWidgetShowsSceneStackFromService() {
        View widget = placeWidget(app, true);
        assertEquals(View.GONE, widget.findViewById(R.id.btnLogin).getVisibility());
        AdapterView<?> stack = widget.findViewById(R.id.stack_view);
        // The stack's adapter has to be a RemoteViewsAdapter whose service intent names
        // LumiWidgetService.
        assertEquals(LumiWidgetService.class.getName(), ((RemoteViewsAdapter) stack.getAdapter())
                .getRemoteViewsServiceIntent().getComponent().getClassName());
    }

    @Test
    public void loginButtonAndHeaderOpenApp() {
        View widget = placeWidget(app, false);
        widget.findViewById(R.id.btnLogin).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // header's click.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.openApp).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addTileOpensExtensionDeepLinkInApp() {
        tapTile(2, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("lumi://tabbar/tab_5/extension", started.getDataString());
        // resolveActivity reports which activity the started intent actually reaches, whether
        // through its component or its data.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void sceneTilePostsItsBodyWithConfigHeaders() throws Exception {
        // Port 0 lets the system pick a free port, which api.port() then reports.
        api = new SceneApiServer(0);
        tapTile(1, "http://127.0.0.1:" + api.port() + "/scene");
        // The request is recorded on the server's own thread, so the test waits up to ten seconds
        // for it.
        String took = api.received.poll(10, TimeUnit.SECONDS);
        assertTrue(took.startsWith("POST /scene\n"));
        // The server's HttpServer normalises header names with an initial capital, so "token"
        // arrives as "Token".
        assertTrue(took.contains("Token: abc\n"));
        // Tile 1 is Away, whose body {"id":2} has to be posted unchanged after the blank line that
        // ends the headers.
        assertTrue(took.endsWith("\n{\"id\":2}"));
        assertEquals(app.getString(R.string.active_scene_success), awaitToast());
    }

    @Test
    public void unreachableSceneApiToastsError() throws Exception {
        // Binding port 0 and then closing the socket yields a port with nothing listening on it,
        // so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        tapTile(1, "http://127.0.0.1:" + closedPort + "/scene");
        assertEquals(app.getString(R.string.active_scene_error), awaitToast());
    }

    @Test
    public void noConfigSendsNoRequest() throws Exception {
        api = new SceneApiServer(0);
        tapTile(0, null);
        // With no config stored, tapping Home must send nothing; waiting one second is enough to
        // show that no request arrives.
        assertNull(api.received.poll(1, TimeUnit.SECONDS));
    }
}
