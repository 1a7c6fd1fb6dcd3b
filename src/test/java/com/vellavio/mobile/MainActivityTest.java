/*
 * Checks that launching MainActivity opens the bundled www/index.html in the Cordova web view,
 * that this asset exists and is not empty, and that the plugin registered as AudioHandler is
 * com.evredor.AudioHandler.
 */
package com.vellavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evredor.AudioHandler;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensThePageWithTheAudioPlugin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        // read returns the first byte, so a value above 0 means the file is neither empty nor
        // starts with a zero byte.
        assertTrue(activity.getAssets().open("www/index.html").read() > 0);
        assertTrue(appView.getPluginManager().getPlugin("AudioHandler") instanceof AudioHandler);
    }
}
