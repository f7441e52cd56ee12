/*
 * Checks downloadDocument end to end. A ProgressBar is put over the web view, a HEAD request
 * carrying the page's cookie learns the attachment name, and a DownloadManager request is then
 * queued. A DOWNLOAD_COMPLETE broadcast removes the progress bar and either opens the file or
 * shows an error page. The server round trip completes asynchronously, so tests poll with waitFor
 * while idling the main looper. Each test starts its own DocumentServer, and stopServer closes
 * whichever one is left.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Android.downloadDocument from the page, against a document server on loopback and the device's
 * DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDocumentTest {

    private FullscreenActivity activity;
    private JavaScriptInterface page;
    private FrameLayout layout;
    private ShadowDownloadManager downloads;
    private DocumentServer server;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        page = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        layout = activity.findViewById(R.id.fullscreen_layout);
        // The shadow DownloadManager records queued requests and their status instead of
        // downloading.
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // as on a device, the public Downloads folder lies in the external storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    @After
    public void stopServer() {
        // A test that closes its server itself sets the field to null, so the check avoids closing
        // it a second time.
        if (server != null) {
            server.close();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all. Each round idles the main
        // looper so that results posted back from background work get delivered. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private DownloadManager.Request startDownload(String disposition, String extension) throws Exception {
        // An empty body is enough, because the shadow never fetches the file: only the HEAD answer
        // is used, as the request count of one later shows.
        server = new DocumentServer(200, disposition, new byte[0]);
        page.downloadDocument(server.url("/documents/7"), extension, "session=abc");
        // The progress bar is child 1 right after the call, before the server has answered.
        assertTrue(layout.getChildAt(1) instanceof ProgressBar);
        waitFor(() -> downloads.getRequestCount() == 1);
        return downloads.getRequest(0);
    }

    private void completeDownload(DownloadManager.Request request, int status) {
        // The status set here is what the app reads for the request. The broadcast is then
        // delivered by idling, after which only the web view must remain in the layout.
        shadowOf(request).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void downloadedPdfOpensInAViewerThroughTheFileProvider() throws Exception {
        DownloadManager.Request request = startDownload("attachment; filename=\"files/Report\"", "pdf");
        // A second download while one is pending is ignored: no HEAD and no second request, as the
        // counts of one at the end show.
        page.downloadDocument(server.url("/documents/8"), "pdf", "session=abc");

        assertEquals("HEAD session=abc", server.requests.get(0));
        assertEquals(Uri.parse(server.url("/documents/7")), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        // The directory part of the attachment name is dropped and the page's extension added:
        // "files/Report" with "pdf" gives Report.pdf.
        assertEquals("Report.pdf", shadowOf(request).getDestination().getLastPathSegment());

        completeDownload(request, DownloadManager.STATUS_SUCCESSFUL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.open_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer receives a content URI from the app's file provider under downloads/, with
        // read permission granted, rather than a file path.
        assertEquals(Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".provider/downloads/Report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void otherDocumentsOpenTheDownloadsList() throws Exception {
        DownloadManager.Request request = startDownload("attachment; filename=\"..\"", "docx");
        // An attachment name of ".." is not used; the name falls back to preview plus the
        // extension, giving preview.docx.
        assertEquals("preview.docx", shadowOf(request).getDestination().getLastPathSegment());

        completeDownload(request, DownloadManager.STATUS_SUCCESSFUL);
        // Documents other than PDF open the system downloads list instead of a chooser.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedDownloadShowsErrorPageWithReason() throws Exception {
        DownloadManager.Request request = startDownload("attachment; filename=report.pdf", "pdf");
        completeDownload(request, DownloadManager.STATUS_FAILED);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed download starts nothing, and the page is replaced by an error page whose text
        // contains "0: ".
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("0: "));
    }

    @Test
    public void headErrorOrUnreachableServerShowsErrorPage() throws Exception {
        server = new DocumentServer(404, null, new byte[0]);
        // This overload sends no cookie argument.
        page.downloadDocument(server.url("/documents/7"), "pdf");
        waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("404: Not Found"));
        waitFor(() -> layout.getChildCount() == 1);

        // The URL is taken before closing so that it points at a port that now refuses
        // connections; that failure shows as code 0 with "Connection refused".
        String closedPort = server.url("/documents/7");
        server.close();
        server = null;
        page.downloadDocument(closedPort, "pdf");
        waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("0: Connection refused"));
        waitFor(() -> layout.getChildCount() == 1);
        assertEquals(0, downloads.getRequestCount());
    }
}
