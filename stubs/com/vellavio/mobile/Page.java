/*
 * Stand-in for the app's page, whose JavaScript Robolectric does not run: the start of the program.
 * It launches MainActivity, prints the URL that the web view opened and the plugin that Cordova
 * registered for AudioHandler, feeds the microphone from -Dmicrophone=WAV (silence when none is
 * given), then sends the page's calls from -Dpage=FILE, one a line: an action with the JSON array of
 * its arguments, as the page hands them to cordova.exec, or "wait MS", which runs the app's main
 * looper for MS milliseconds. Every reply is printed as it comes: "action STATUS message".
 * At the end it closes the app, as the system does, and runs the looper one second more.
 * Start it by name: mvn -q test -Dtest=Page -Dsurefire.failIfNoSpecifiedTests=false -Dpage=FILE
 */
package com.vellavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Page {

    /** Runs the main looper for the given time, in step with the clock. */
    public static void runLooper(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaWebView appView = ReflectionHelpers.getField(app.get(), "appView");
        System.out.println("opened " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        CordovaPlugin plugin = appView.getPluginManager().getPlugin("AudioHandler");
        System.out.println("AudioHandler: " + plugin.getClass().getName());

        String wav = System.getProperty("microphone");
        (wav == null ? new Microphone(new short[0]) : Microphone.fromWav(wav)).install();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            if (call[0].equals("wait")) {
                runLooper(Long.parseLong(call[1]));
            } else {
                plugin.execute(call[0], new JSONArray(call.length > 1 ? call[1] : "[]"),
                        new CallbackContext(call[0], appView) {
                            @Override
                            public void sendPluginResult(PluginResult result) {
                                System.out.println(getCallbackId() + " "
                                        + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                            }
                        });
            }
        }
        app.destroy();
        runLooper(1000);
    }
}
