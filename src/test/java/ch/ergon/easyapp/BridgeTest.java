/*
 * Drives the JavaScriptInterface of a fully set-up FullscreenActivity the way the page would, then
 * checks the effects through Robolectric shadows of the activity, its web view, the cookie store
 * and toasts. Each test builds its own activity in startApp and takes the interface from the web
 * view under the name Android. Loads are read back as the web view's last loaded URL, so each
 * check sees only the most recent load. Started intents are taken one at a time from the shadow
 * activity's queue, so a null after one read shows that nothing else was started.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The page's calls on the JavaScript interface that the started app registered as "Android".
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Custom server URL, used both as the page-chosen server and as the cookie's URL in the reload
     * test.
     */
    private static final String OTHER_URL = "http://localhost:8080/other";

    private FullscreenActivity activity;
    private JavaScriptInterface page;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the web view and its
        // bridge exist before any test runs.
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // Cast to the app's class so tests can call its bridge methods directly instead of through
        // JavaScript.
        page = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * Only the latest load is kept, and javascript: URLs count as loads too, as the back key test
     * relies on.
     */
    private String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void reloadClearsCacheHistoryAndCookiesAndLoadsServer() {
        // The cookie is set first so the assertNull below shows that reload removed it, not that
        // none existed.
        CookieManager.getInstance().setCookie(OTHER_URL, "session=1");
        // A custom server is chosen first, so the final assertion shows that reload goes to the
        // configured server_url rather than the last chosen URL.
        page.setServerUrl(OTHER_URL);
        page.reload();

        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie(OTHER_URL));
        assertEquals(activity.getString(R.string.server_url), loadedUrl());
    }

    @Test
    public void serverChoice() {
        page.setServerUrl(OTHER_URL);
        assertEquals(OTHER_URL, loadedUrl());

        // Right after setServerUrl, the standard choice still loads the custom URL.
        page.useStandardServerUrl();
        assertEquals(OTHER_URL, loadedUrl());

        page.useDemoServerUrl();
        assertEquals(activity.getString(R.string.demo_server_url), loadedUrl());
        // Once the demo server was used, the standard choice falls back to server_url and the
        // custom URL no longer applies.
        page.useStandardServerUrl();
        assertEquals(activity.getString(R.string.server_url), loadedUrl());

        // Setting the custom URL again makes it the standard choice once more.
        page.setServerUrl(OTHER_URL);
        page.useStandardServerUrl();
        assertEquals(OTHER_URL, loadedUrl());
    }

    private void pressBack() {
        // Both the down and up events are sent, as a hardware key sends them, so the activity sees
        // one complete press whichever event it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * With a handler registered, back loads the handler's javascript: URL instead of finishing;
     * without one, the first press only shows the press_again toast and the second finishes the
     * activity.
     */
    @Test
    public void backKeyGoesToThePageHandlerOrClosesOnSecondPress() {
        page.registerBackHandler("javascript:goBack()");
        pressBack();
        assertEquals("javascript:goBack()", loadedUrl());
        assertFalse(activity.isFinishing());

        // Removing the handler is what opens the double-press exit path.
        page.unregisterBackHandler();
        pressBack();
        assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneLinkCallsOnceCallPermissionIsGranted() {
        ShadowActivity shadow = shadowOf(activity);
        page.handleUrl("phone://0441234567");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        // Null here shows that the call was not started alongside the permission request.
        assertNull(shadow.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // The result is answered under the same request code the app used, and a denial must leave
        // the pending call unstarted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0441234567"), call.getData());

        // Granting at application level makes the next link skip the request and call directly.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        page.handleUrl("phone://0447654321");
        assertEquals(Uri.parse("tel:0447654321"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void emailBrowserAndOtherLinks() {
        ShadowActivity shadow = shadowOf(activity);
        page.handleUrl("email://info@example.com");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());

        page.openUrlInBrowser("https://example.com/help");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());

        page.handleUrl("https://example.com/");
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * addContentViewer puts a second WebView as child 1 above the main web view at child 0. The
     * viewer loads the given URL, and the two string arguments become the top and bottom margins
     * in dp.
     */
    @Test
    public void contentViewerIsAddedHiddenShownAndRemoved() {
        String url = "http://localhost:8080/viewer";
        FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
        page.addContentViewer(url, "10", "20");

        assertEquals(2, layout.getChildCount());
        WebView viewer = (WebView) layout.getChildAt(1);
        assertEquals(url, shadowOf(viewer).getLastLoadedUrl());
        // Margins are dp times density, truncated to int: with density 1.5, "10" and "20" give 15
        // and 30 px.
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewer.getLayoutParams();
        assertEquals((int) (10 * density), params.topMargin);
        assertEquals((int) (20 * density), params.bottomMargin);
        // The viewer's client consumes links (returns true) and loads them in the viewer itself.
        assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, new FakeRequest(url + "/link")));
        assertEquals(url + "/link", shadowOf(viewer).getLastLoadedUrl());

        page.hideContentViewer(url);
        // The main looper clock is advanced a second before each visibility check, so delayed
        // main-thread work from hide and show has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, viewer.getVisibility());
        page.showContentViewer(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, viewer.getVisibility());

        // Unknown viewer URLs are ignored without error, and the child count stays at two.
        page.removeContentViewer("http://localhost:8080/unknown");
        page.hideContentViewer("http://localhost:8080/unknown");
        assertEquals(2, layout.getChildCount());
        // Removal is keyed by the same URL that was passed to addContentViewer.
        page.removeContentViewer(url);
        assertEquals(1, layout.getChildCount());
    }
}
