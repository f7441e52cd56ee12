/*
 * Configures a WebView for script-heavy pages. It enables JavaScript and file access directly,
 * then turns on DOM storage, the database and the app cache through reflection. The reflective
 * calls run in a fixed order inside one try block.
 */
package ch.ergon.easyapp;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebController {

    public static final String TAG = WebController.class.getSimpleName();

    /**
     * Call this before loading content, so the settings apply to the first page.
     */
    public static void enableHtml5(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        try {
            // Use try & catch methods as this might not be implemented in early android releases
            Log.d(TAG, "Enabling HTML5-Features");
            // Each setter is looked up by name and parameter type. If any lookup or call throws,
            // the remaining steps are skipped, but the settings already applied stay in effect.
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            m1.invoke(webSettings, Boolean.TRUE);

            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
            m2.invoke(webSettings, Boolean.TRUE);

            Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
            // The database and cache paths are built from the package name, for example
            // "/data/data/<package>/databases/".
            m3.invoke(webSettings, "/data/data/" + activity.getPackageName() + "/databases/");

            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
            // 1024*1024*8 = 8,388,608 bytes (8 MiB). The boxed int is widened to the long
            // parameter by Method.invoke.
            m4.invoke(webSettings, 1024*1024*8);

            Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
            m5.invoke(webSettings, "/data/data/" + activity.getPackageName() + "/cache/");

            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
            m6.invoke(webSettings, Boolean.TRUE);

            Log.d(TAG, "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Reflection fail", e);
        }  catch (InvocationTargetException e) {
            Log.e(TAG, "Reflection fail (invokation target)", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Reflection fail (illegal access)", e);
        }
    }

}
