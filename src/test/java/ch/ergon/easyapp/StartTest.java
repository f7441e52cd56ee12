/*
 * Finds the launcher activity through the package manager's launch intent instead of naming
 * FullscreenActivity, so the manifest's launcher entry is checked as well. On that activity it
 * checks the loaded URL, the user agent suffix, JavaScript and DOM storage, the Android bridge,
 * the web view's place as the layout's first child, and that the action bar and status bar are
 * hidden.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher does and prints what its screen loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheWebApplicationFullScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast fails if the launch intent names a class that is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FullscreenActivity activity = (FullscreenActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        WebSettings settings = activity.webView.getSettings();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // Printed for reading in the test output; no assertion depends on it.
        System.out.println("Loaded URL: " + url);
        System.out.println("User agent: " + settings.getUserAgentString());

        assertEquals(context.getString(R.string.server_url), url);
        // The user agent must end with " AndroidWrapper/" followed by the build's version name.
        assertTrue(settings.getUserAgentString().endsWith(" AndroidWrapper/" + BuildConfig.VERSION_NAME));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
        assertSame(activity.webView, layout.getChildAt(0));
        assertFalse(activity.getSupportActionBar().isShowing());
        // Checks the fullscreen system UI flag on the decor view, which hides the status bar.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }
}
