/*
 * Downloads a URL into a local file using the WebView's cookies for that URL, then returns the
 * file name from the response's Content-Disposition header. downloadFile writes the body in
 * one-megabyte chunks and calls getFileName once the body is written. A failed download returns
 * null, while a download without a matching header returns an empty name.
 */
package ch.ergon.easyapp;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileDownloader
{
    private static final String TAG = "FileDownloader";
    private static final int MEGABYTE = 1024 * 1024;
    private static final String ATTACHMENT_FILENAME = "attachment; filename=";

    public static String downloadFile(String url, File outputFile)
    {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String cookieString = CookieManager.getInstance().getCookie(url);
            // Sending the WebView's cookies lets the request run in the same session as the page.
            connection.setRequestProperty("Cookie", cookieString);
            connection.connect();

            // The status is only logged; an error status shows up as an exception from
            // getInputStream and is caught below.
            int status = connection.getResponseCode();
            Log.i(TAG, "Status: " + status);

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[MEGABYTE];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                return getFileName(connection);
            } finally {
                connection.disconnect();
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Any failure yields null, so it is not taken for a download without a file name.
        return null;
    }

    private static String getFileName(HttpURLConnection connection) {
        // extracts file name from header field
        Map<String, List<String>> map = connection.getHeaderFields();
        for (String headerName : map.keySet()){
            if (headerName == null) {
                continue;
            }
            // Header names are compared after lowercasing, because servers differ in their letter
            // case.
            if (!"content-disposition".equals(headerName.toLowerCase(Locale.getDefault()))) {
                continue;
            }

            // Only the first value is used, and it must start with the prefix; a quoted name keeps
            // its quotes.
            String headerValue = map.get(headerName).get(0);
            int index = headerValue.indexOf(ATTACHMENT_FILENAME);
            if(index!=0){
                continue;
            }
            // Everything after the attachment prefix, so e.g. attachment; filename=a.pdf yields a.pdf.
            return headerValue.substring(ATTACHMENT_FILENAME.length());
        }

        // An empty name means no header matched.
        return "";
    }

}
