/*
 * Calls FileDownloader.downloadFile directly against a DocumentServer and writes into files from
 * the TemporaryFolder rule. On success the body lands in the output file, and the result is the
 * attachment file name, or an empty string when Content-Disposition is not an attachment. An HTTP
 * error, a refused connection or a malformed URL each give null.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final byte[] DOCUMENT = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsWithTheWebViewCookiesAndReturnsAttachmentName() throws Exception {
        try (DocumentServer server = new DocumentServer(200, "attachment; filename=report.pdf", DOCUMENT)) {
            String url = server.url("/documents/7");
            // The cookie goes only into the web view's CookieManager, yet the GET carries it, so
            // the downloader must read cookies from there.
            CookieManager.getInstance().setCookie(url, "session=abc");
            File output = folder.newFile();

            assertEquals("report.pdf", FileDownloader.downloadFile(url, output));
            assertArrayEquals(DOCUMENT, Files.readAllBytes(output.toPath()));
            assertEquals("GET session=abc", server.requests.get(0));
        }
    }

    @Test
    public void noAttachmentHeaderGivesEmptyName() throws Exception {
        try (DocumentServer server = new DocumentServer(200, "inline; filename=report.pdf", DOCUMENT)) {
            File output = folder.newFile();
            // "inline" is not treated as an attachment, so the name is empty although the header
            // carries a filename.
            assertEquals("", FileDownloader.downloadFile(server.url("/documents/7"), output));
            assertArrayEquals(DOCUMENT, Files.readAllBytes(output.toPath()));
        }
    }

    @Test
    public void failuresGiveNoName() throws Exception {
        File output = folder.newFile();
        String closedPort;
        try (DocumentServer server = new DocumentServer(404, null, new byte[0])) {
            assertNull(FileDownloader.downloadFile(server.url("/missing"), output));
            // The URL is kept past the server's close so that it points at a closed port.
            closedPort = server.url("/documents/7");
        }
        assertNull(FileDownloader.downloadFile(closedPort, output));
        assertNull(FileDownloader.downloadFile("not a url", output));
    }
}
