/*
 * Hosts a full-screen WebView that loads the configured server URL and gives the web page native
 * features through the AppController methods: back handling, server switching, phone and mail
 * links, file upload, document downloads and overlay content viewers. Most of these methods post
 * their work with runOnUiThread, so they can be called from any thread. An action that needs a
 * runtime permission first saves its arguments in fields, then requests the permission, and
 * resumes in onRequestPermissionsResult, which picks the action by request code. A download has
 * three stages: a background HEAD request works out the file name, DownloadManager then queues the
 * file, and a completion broadcast opens or lists it.
 */
package ch.ergon.easyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import ch.ergon.easyapp.loading.ErrorPayload;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FullscreenActivity extends AppCompatActivity implements AppController {

    private static final String TAG = FullscreenActivity.class.getSimpleName();

    /**
     * Request codes tell onRequestPermissionsResult which saved action to resume; each deferred
     * action has its own code.
     */
    private static final int REQUEST_PHONE_CALL_CODE = 1;
    private static final int REQUEST_WRITE_PERMISSION_CODE = 2;
    private static final int UPLOAD_DOWNLOAD_PERMISSION_CODE = 333;

    /**
     * Custom URL schemes recognised by handleUrl; the text after the prefix is used as the phone
     * number or the mail address.
     */
    private static final String EMAIL_PREFIX = "email://";
    private static final String PHONE_PREFIX = "phone://";
    /**
     * Fallback base name used when the Content-Disposition header yields no usable file name; the
     * file extension is appended later.
     */
    private static final String PREVIEW_DOCUMENT_BASE_NAME = "preview";

    /**
     * Time in milliseconds within which a second back press closes the activity.
     */
    private static final int BACK_BUTTON_HOT_TIME_INTERVAL = 2000;

    /**
     * Static reference to the most recently created activity, assigned in onCreate.
     */
    public static FullscreenActivity ACTIVE_INSTANCE;

    /**
     * Overlay WebViews keyed by the exact URL string passed to addContentViewer; show, hide and
     * remove look them up by that same string.
     */
    Map<String, WebView> contentViewerMap = new HashMap<>();

    /**
     * Call intent kept while the CALL_PHONE permission request is pending; it is started and
     * cleared only if the permission is granted.
     */
    private Intent intentRequiringPermission;

    AdvancedWebView webView;

    private ChromeHandler chromeHandler;

    private boolean demoMode;

    /**
     * Download arguments kept while the WRITE_EXTERNAL_STORAGE request is pending, so that
     * downloadDocument can be replayed with them.
     */
    private String urlRequiringWritePermission;
    private String fileExtension;
    private String sessionCookie;

    /**
     * Receiver registered for one download at a time; resetAfterDownload unregisters it and sets
     * it to null.
     */
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Id returned by DownloadManager.enqueue; the completion receiver queries only this download.
     */
    private long downloadRequestId;
    /**
     * Non-null while the download spinner is in the layout; showSpinner and hideSpinner use it as
     * their guard.
     */
    private ProgressBar spinner;

    /**
     * Volatile because it is set on the UI thread and can be cleared from LoadHeadTask's
     * background thread through resetAfterDownload.
     */
    private volatile boolean inDocumentDownload;

    /**
     * When set, a back press loads this URL in the WebView instead of running the
     * press-twice-to-exit logic.
     */
    private String backHandlerUrl;

    private JavaScriptInterface javaScriptInterface;

    /**
     * File chooser callback and multi-select flag kept while the upload permission request is
     * pending, then passed to showCameraOrFileChooser.
     */
    private ValueCallback<Uri[]> delayedFileUploadCallback;
    private boolean delayedAllowMultiple;

    /**
     * Time of the last back press in milliseconds; 0 means no recent press.
     */
    private long backPressedTime;

    @Override
    public void onBackPressed() {
        // The page can take over the back button through registerBackHandler;
        // unregisterBackHandler restores the default exit behaviour.
        if (backHandlerUrl != null) {
            webView.loadUrl(backHandlerUrl);
        } else {
            handleBack();
        }
    }

    void onMediaSelected(Uri uri) {
        // A null URI, for example when nothing was selected, is ignored and is not forwarded to
        // ChromeHandler.
        if (uri != null) {
            chromeHandler.onMediaSelected(uri);
        }
    }

    private void handleBack() {
        long currentTime = System.currentTimeMillis();
        // Example: a first press at 10000 ms stores 10000; a press at 11500 is before 12000, so
        // the activity finishes, while a press at 12500 shows the toast again and stores 12500.
        if (currentTime < backPressedTime + BACK_BUTTON_HOT_TIME_INTERVAL) {
            // Reset so that a later press starts a new two-press sequence.
            backPressedTime = 0;
            finish();
        } else {
            Toast.makeText(this, getString(R.string.press_again), Toast.LENGTH_SHORT).show();
            backPressedTime = currentTime;
        }
    }

    @Override
    public void registerBackHandler(String url) {
        backHandlerUrl = url;
    }

    @Override
    public void unregisterBackHandler() {
        backHandlerUrl = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout has to be inflated by setContentView before
        // addLayoutListener and initializeWebView look up fullscreen_layout.
        ACTIVE_INSTANCE = this;
        javaScriptInterface = new JavaScriptInterface(this);
        setFullScreen();
        setContentView(R.layout.activity_fullscreen);
        addLayoutListener();
        initializeWebView();
    }

    private boolean arePermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Missing desired permission " + permission);
                return false;
            }
        }
        return true;
    }

    private void requestPermission(String[] permissions, int requestId) {
        ActivityCompat.requestPermissions(this, permissions, requestId);
    }

    private void addLayoutListener() {
        FrameLayout frameLayout = findViewById(R.id.fullscreen_layout);
        // Every global layout pass schedules the status bar to be hidden again, so it disappears
        // after layout changes show it.
        frameLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        hideStatusBar();
                    }
                });
    }

    private void hideStatusBar() {
        Handler handler = new Handler(getMainLooper());
        // postAtTime with uptimeMillis plus 3000 runs the runnable on the main thread about three
        // seconds later.
        handler.postAtTime(new Runnable() {
            public void run() {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }, SystemClock.uptimeMillis() + 3000L);
    }

    private void setFullScreen() {
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        hideActionBar();
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void initializeWebView() {
        // Overrides file input: if all permissions from ChromeHandler are already granted, the
        // chooser opens at once; if not, the array callback and the multi flag are saved and
        // onRequestPermissionsResult opens the chooser. Only the Uri[] callback is forwarded.
        webView = new AdvancedWebView(this) {
            @Override
            protected void openFileInput(
                    final ValueCallback<Uri> fileUploadCallbackFirst,
                    final ValueCallback<Uri[]> fileUploadCallbackSecond,
                    final boolean allowMultiple) {

                String[] capturePermissions = chromeHandler.getFileChooserPermissions();
                if (arePermissionsGranted(capturePermissions)) {
                    chromeHandler.setFileUploadAllowed(true);
                    chromeHandler.setCameraAccessAllowed(true);
                    chromeHandler.showCameraOrFileChooser(fileUploadCallbackSecond, allowMultiple);
                } else {
                    delayedAllowMultiple = allowMultiple;
                    delayedFileUploadCallback = fileUploadCallbackSecond;
                    requestPermission(capturePermissions, UPLOAD_DOWNLOAD_PERMISSION_CODE);
                }
            }
        };

        // Remote debugging of WebView content is turned on only for debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        Log.d("WebController", "WebView debugging enabled: " + BuildConfig.DEBUG);

        // Exposes javaScriptInterface to page scripts under the global name Android.
        webView.addJavascriptInterface(javaScriptInterface, "Android");
        // The user agent and handlers are set before the first loadUrl so that the initial request
        // already uses them.
        addUserAgent(webView);
        addHandlers(webView);
        WebController.enableHtml5(this, webView);
        String serverUrl = getString(R.string.server_url);
        webView.loadUrl(serverUrl);
        FrameLayout layout = findViewById(R.id.fullscreen_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(webView, params);
    }

    private void addUserAgent(WebView webView) {
        // The result is the WebView's default user agent followed by a space and "AndroidWrapper/"
        // plus the app's versionName.
        String nativeAppUserAgent = "AndroidWrapper/" + getNativeAppVersion();
        String existingUserAgent = webView.getSettings().getUserAgentString();
        String userAgent = existingUserAgent + " " + nativeAppUserAgent;
        webView.getSettings().setUserAgentString(userAgent);
    }

    private String getNativeAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package lookup fails, an empty version is used, so the suffix becomes just
            // "AndroidWrapper/".
            return "";
        }
    }

    private void addHandlers(WebView webView) {
        // chromeHandler is created here and is used later by openFileInput, onActivityResult and
        // the upload permission result, so initializeWebView has to run before any of them.
        chromeHandler = new ChromeHandler(this);
        webView.setWebViewClient(new WebViewHandler(this));
        webView.setWebChromeClient(chromeHandler);
    }

    @Override
    public void setServerUrl(final String serverUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(serverUrl);
            }
        });
    }

    @Override
    public void useDemoServerUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getString(R.string.demo_server_url));
                // demoMode records that the demo server is loaded, so that useStandardServerUrl
                // knows whether a reload is needed.
                demoMode = true;
            }
        });
    }

    @Override
    public void useStandardServerUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless the demo server was loaded; otherwise it clears the flag and
                // loads the standard server URL.
                if (demoMode) {
                    demoMode = false;
                    webView.loadUrl(getString(R.string.server_url));
                }
            }
        });
    }

    @Override
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadWebView();
            }
        });
    }

    private void reloadWebView() {
        // Clears the cache, history and cookies before loading, so the server URL starts with no
        // earlier session state.
        webView.clearCache(true);
        webView.clearHistory();
        clearCookies(this);
        String serverUrl = getString(R.string.server_url);
        webView.loadUrl(serverUrl);
    }

    private static void clearCookies(Context context) {
        // From API 22 the CookieManager calls are used, with flush to persist the removal; older
        // versions remove cookies inside a CookieSyncManager start/stop/sync sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    protected void setStatusBarTranslucent() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void handleUrl(String url) {
        if (url.startsWith(PHONE_PREFIX)) {
            String phoneNumber = url.substring(PHONE_PREFIX.length());
            String phoneCallUrl = "tel:" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phoneCallUrl));

            // ACTION_CALL dials directly and needs CALL_PHONE; without it, the intent is parked
            // and started in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                intentRequiringPermission = intent;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL_CODE);
            } else {
                startActivity(intent);
            }
        }

        if (url.startsWith(EMAIL_PREFIX)) {
            String emailAddress = url.substring(EMAIL_PREFIX.length());
            // fromParts builds a mailto URI from the address, and ACTION_SENDTO passes it to a
            // mail app.
            Uri uri = Uri.fromParts("mailto", emailAddress, null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(intent);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PHONE_CALL_CODE: {
                // grantResults can be empty when the request is cancelled, so its length is
                // checked before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intentRequiringPermission);
                    intentRequiringPermission = null;
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_CODE: {
                // A denial, or a result that arrives with no saved URL, shows the
                // missing-permission dialog instead of downloading.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && urlRequiringWritePermission != null) {
                    downloadDocument(urlRequiringWritePermission, fileExtension, sessionCookie);
                    urlRequiringWritePermission = null;
                    fileExtension = null;
                    sessionCookie = null;
                } else {
                    showConfirmDialog(this, R.string.err_missing_permission_title, R.string.err_missing_download_permission_text, android.R.drawable.ic_dialog_alert);
                }
                break;
            }
            case UPLOAD_DOWNLOAD_PERMISSION_CODE: {
                // The first result counts as storage access and a third result, if present, as
                // camera; from Android 10 only the first result decides camera access.
                if (grantResults.length >= 1) {
                    boolean readWriteGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraGranted = grantResults.length >= 3 && grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        chromeHandler.setCameraAccessAllowed(readWriteGranted);
                    } else {
                        chromeHandler.setCameraAccessAllowed(readWriteGranted && cameraGranted);
                    }
                } else {
                    chromeHandler.setCameraAccessAllowed(false);
                }
                // The chooser is shown whatever the permission outcome; only the camera flag
                // depends on the results.
                chromeHandler.setFileUploadAllowed(true);
                chromeHandler.showCameraOrFileChooser(delayedFileUploadCallback, delayedAllowMultiple);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both the AdvancedWebView and ChromeHandler get each activity result, so each can handle
        // its own request codes.
        webView.onActivityResult(requestCode, resultCode, intent);
        chromeHandler.onActivityResult(requestCode, resultCode, intent);
    }

    private float pixelDensity() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Scale factor from dp to pixels, for example 2.0 on a screen with twice the baseline
        // density.
        return displaymetrics.density;
    }

    public void showConfirmDialog(Activity activity, int title, int message, int icon) {
        // No dialog is built for a finishing activity, because its window may already be gone.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(
                    () -> new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                            .setIcon(icon)
                            .show()
            );
        }
    }

    @Override
    public void downloadDocument(String url, String fileExtension, String cookie) {
        // Below Android 13, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE;
        // the arguments are saved so that the permission result can replay this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION_CODE
            );
            urlRequiringWritePermission = url;
            this.fileExtension = fileExtension;
            sessionCookie = cookie;
        } else {
            // A second request made while a download is in progress is dropped; resetAfterDownload
            // clears the flag.
            if (inDocumentDownload) {
                return;
            }
            inDocumentDownload = true;
            showSpinner();

            // When DownloadManager broadcasts completion, the receiver looks up the row for
            // downloadRequestId and opens, lists or reports the file according to its status.
            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reset comes first so that the spinner is removed and the receiver
                    // unregistered whatever the download status turns out to be.
                    resetAfterDownload();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadRequestId);
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = manager.query(query);
                        // If no row matches the id, nothing is shown apart from the reset already
                        // done.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                                // Only pdf, jpg and png open directly in a viewer; any other
                                // extension opens the system downloads list.
                                if ("pdf".equals(fileExtension) || "jpg".equals(fileExtension) || "png".equals(fileExtension)) {
                                    int columnIndexUri = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
                                    String uri = cursor.getString(columnIndexUri);
                                    openWithSystemViewer(uri, fileExtension);
                                } else {
                                    viewDownloads();
                                }
                            } else if (DownloadManager.STATUS_FAILED == cursor.getInt(columnIndex)) {
                                int columnReason = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                                int reason = cursor.getInt(columnReason);
                                handleError(reason, "");
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                }
            };
            registerReceiver(downloadCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            LoadHeadTaskParams params = new LoadHeadTaskParams();
            params.activity = this;
            params.url = url;
            params.fileExtension = fileExtension;
            params.sessionCookie = cookie;
            // The HEAD request runs off the UI thread; on success LoadHeadTask calls
            // sendDownloadRequest, and on failure it resets and shows an error page.
            new LoadHeadTask().execute(params);
        }
    }

    private void handleError(int code, String reason) {
        Log.e(TAG, reason);
        showHttpError(code, reason);
    }

    /**
     * Called from the completion receiver or from LoadHeadTask's background thread; hideSpinner
     * posts its view change to the UI thread.
     */
    private void resetAfterDownload() {
        inDocumentDownload = false;
        unregisterReceiver(downloadCompleteReceiver);
        downloadCompleteReceiver = null;
        hideSpinner();
    }

    private void openWithSystemViewer(String uri, String fileExtension) {
        Intent openDownloadedFileIntent = new Intent(Intent.ACTION_VIEW);

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(fileExtension);

        // The local URI from DownloadManager is turned back into a File path so that FileProvider
        // can issue a content URI for it.
        File downloadedFile = new File(Uri.parse(uri).getPath());

        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared for the app.
        Uri downloadedFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", downloadedFile);

        openDownloadedFileIntent.setDataAndType(downloadedFileUri, mimeType);
        // Grants the chosen viewer read access to the content URI.
        openDownloadedFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser makes the user pick a viewer app instead of using a default.
        Intent intent = Intent.createChooser(openDownloadedFileIntent, getString(R.string.open_with));
        startActivity(intent);
    }

    private void viewDownloads() {
        Intent intent = new Intent();
        intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(intent);
    }

    private void showHttpError(int code, String reason) {
        // Builds the error page on the UI thread, so it can be called from background code such as
        // LoadHeadTask.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorPayload errorPayload = new ErrorPayload(webView, code, reason);
                WebViewHandler handler = new WebViewHandler(FullscreenActivity.this);
                handler.showErrorPage(errorPayload);
            }
        });
    }

    private void sendDownloadRequest(String url, String fileName, String cookie) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the public Downloads folder if it is missing, before DownloadManager writes into
        // it.
        path.mkdirs();
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Sends the session cookie so that the server treats the download as part of the web
        // session.
        request.addRequestHeader("Cookie", cookie);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The returned id is saved so that the completion receiver can find this download.
        downloadRequestId = manager.enqueue(request);
    }

    @Override
    public void addContentViewer(final String url, final int topRelative, final int bottomRelative) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addContentViewerInCurrentThread(url, topRelative, bottomRelative);
            }
        });
    }

    private void addContentViewerInCurrentThread(String url, int topRelative, int bottomRelative) {
        // Each overlay is a plain WebView placed over the main one in the same FrameLayout, with
        // its own client and user agent.
        WebView contentViewer = new WebView(FullscreenActivity.this);
        contentViewerMap.put(url, contentViewer);
        contentViewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentViewer.loadUrl(request.getUrl().toString());
                    }
                });
                return true;
            }
        });
        WebController.enableHtml5(FullscreenActivity.this, contentViewer);
        addUserAgent(contentViewer);

        FrameLayout layout = findViewById(R.id.fullscreen_layout);
        float density = pixelDensity();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins arrive in dp and are converted to pixels; for example, topRelative 50 at density
        // 2.0 gives a 100 px top margin.
        params.topMargin = (int) (topRelative * density);
        params.bottomMargin = (int) (bottomRelative * density);
        // fadeIn posts its animation, so the view is already added to the layout when the
        // animation starts.
        fadeIn(contentViewer);
        layout.addView(contentViewer, params);
        contentViewer.loadUrl(url);
    }

    @Override
    public void removeContentViewer(final String url) {
        final WebView contentViewer = contentViewerMap.get(url);
        // An unknown URL is a no-op; otherwise the map entry is removed at once and the view is
        // removed on the UI thread.
        if (contentViewer == null) {
            return;
        }
        contentViewerMap.remove(url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = findViewById(R.id.fullscreen_layout);
                layout.removeView(contentViewer);
            }
        });
        removeContentViewer(url);
    }

    @Override
    public void showContentViewer(String url) {
        WebView contentViewer = contentViewerMap.get(url);
        // Show and hide do nothing for URLs that have no overlay.
        if (contentViewer != null) {
            fadeIn(contentViewer);
        }
    }

    @Override
    public void hideContentViewer(String url) {
        WebView contentViewer = contentViewerMap.get(url);
        if (contentViewer != null) {
            fadeOut(contentViewer);
        }
    }

    private void fadeIn(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(FullscreenActivity.this, R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The view becomes visible when the fade starts, so the fade-in can be
                        // seen.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animation);
            }
        });
    }

    private void fadeOut(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Animation animation = AnimationUtils.loadAnimation(FullscreenActivity.this, R.anim.fade_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view becomes GONE only after the fade ends, so the fade-out stays
                        // visible and the hidden view no longer takes up space or touches.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animation);
            }
        });
    }

    private void showSpinner() {
        // Returns at once when a spinner is already present.
        if (spinner != null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = findViewById(R.id.fullscreen_layout);
                spinner = new ProgressBar(FullscreenActivity.this, null, android.R.attr.progressBarStyleLarge);
                spinner.setIndeterminate(true);
                spinner.setVisibility(View.VISIBLE);
                // A fixed 120 by 120 pixel indeterminate spinner, centred over the content.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 120);
                params.gravity = Gravity.CENTER;
                layout.addView(spinner, params);
            }
        });
    }

    private void hideSpinner() {
        if (spinner == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = findViewById(R.id.fullscreen_layout);
                layout.removeView(spinner);
                // Set back to null so that the next download's showSpinner adds a new spinner.
                spinner = null;
            }
        });
    }

    /**
     * Bundles the activity and the download arguments into the single parameter that LoadHeadTask
     * receives.
     */
    private class LoadHeadTaskParams {
        FullscreenActivity activity;
        String fileExtension;
        String sessionCookie;
        String url;
    }

    /**
     * Sends a HEAD request for the document URL to read its Content-Disposition file name, then
     * queues the real download through the activity.
     */
    private static class LoadHeadTask extends AsyncTask<LoadHeadTaskParams, Void, Void> {

        protected Void doInBackground(LoadHeadTaskParams... params) {
            LoadHeadTaskParams taskParams = params[0];
            if (taskParams.url == null) {
                return null;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(taskParams.url).openConnection();
                connection.setRequestProperty("Cookie", taskParams.sessionCookie);
                // HEAD fetches headers without the body, and with redirects off any 3xx response
                // counts as a failure.
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                // Any status outside 200 to 299 resets the download state and shows an error page
                // with that code and message.
                if (!isOkHttpResponse(connection.getResponseCode())) {
                    handleError(taskParams.activity, connection.getResponseCode(), connection.getResponseMessage());
                    return null;
                }

                String disposition = connection.getHeaderField("Content-Disposition");
                // Example: 'attachment; filename="report.pdf"' splits into two parts; quotes are
                // stripped from the second, giving report.pdf. With no header the name is empty.
                String[] dispositionParts = disposition == null ? new String[0] : disposition.split("filename=");
                String fileName = dispositionParts.length > 1 ? dispositionParts[1].replace("filename=", "").replace("\"", "").trim() : "";
                fileName = baseFileName(fileName);
                // A name without a dot gets the requested extension; for example, an empty name
                // becomes "preview" and then "preview.pdf" for pdf.
                if (!fileName.contains(".")) {
                    fileName = fileName + "." + taskParams.fileExtension;
                }
                Log.i(TAG, "Downloading " + taskParams.url + " to local file " + fileName);
                taskParams.activity.sendDownloadRequest(taskParams.url, fileName, taskParams.sessionCookie);
            } catch (Exception e) {
                // Any exception, such as a bad URL or a network failure, is reported with code 0
                // and the exception message.
                handleError(taskParams.activity, 0, e.getMessage());
            }
            return null;
        }

        private void handleError(FullscreenActivity activity, int code, String reason) {
            Log.e(TAG, reason);
            activity.resetAfterDownload();
            activity.showHttpError(code, reason);
        }

        private boolean isOkHttpResponse(int responseCode) {
            // Only 2xx codes count as success, for example 200 or 204; 304 or 404 do not.
            return responseCode >= 200 && responseCode < 300;
        }

        private static String baseFileName(String fileName) {
            // Backslashes are turned into slashes so that only the last path part is kept; for
            // example, "..\\docs\\a.pdf" becomes "a.pdf". An empty name, "." or ".." is replaced
            // by the preview base name.
            String name = new File(fileName.replace('\\', '/')).getName().trim();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                return PREVIEW_DOCUMENT_BASE_NAME;
            }
            return name;
        }

    }


}
