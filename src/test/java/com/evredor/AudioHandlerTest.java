package com.evredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vellavio.mobile.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

    /** The replies that the page's callback for one call gets. */
    static class Replies extends CallbackContext {
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Replies(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    private ActivityController<MainActivity> app;
    private CordovaWebView appView;
    private CordovaPlugin plugin;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        appView = ReflectionHelpers.getField(app.get(), "appView");
        plugin = appView.getPluginManager().getPlugin("AudioHandler");
    }

    @After
    public void close() {
        app.destroy();
        idle(1000);
    }

    private Replies exec(String action, String args) throws Exception {
        Replies replies = new Replies(appView);
        assertTrue(plugin.execute(action, new JSONArray(args), replies));
        return replies;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void createLibAnswersOkOnceTheAnalyserIsReady() throws Exception {
        Replies created = exec("createLib", "[]");
        idle(500);
        assertEquals(1, created.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), created.results.get(0).getStatus());
    }
}
