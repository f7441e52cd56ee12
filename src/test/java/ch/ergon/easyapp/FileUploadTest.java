/*
 * Plays the page's side of file uploads. The test calls the chrome client's onShowFileChooser with
 * a callback that appends each answer to answers, then feeds results back through the shadow
 * activity. The app starts a chooser under request code 111 that offers its own pickmedia link,
 * handled by PickMediaActivity, and, with the camera allowed, a capture intent writing to a new
 * MediaStore image; without the camera permission it asks for it first. PickMediaActivity answers
 * the waiting callback through FullscreenActivity.ACTIVE_INSTANCE. Console messages pass through
 * the same client into the log.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's file chooser requests and console messages, through the chrome client that the
 * started app set on its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private static final Uri PICKED = Uri.parse("content://media/picker/0/image/42");

    private FullscreenActivity activity;
    private ShadowActivity shadow;
    private WebChromeClient chromeClient;
    /**
     * One entry per callback call; a null entry means the page was told nothing was picked.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        shadow = shadowOf(activity);
        chromeClient = shadowOf(activity.webView).getWebChromeClient();
    }

    private void grantCamera() {
        // Granting first means the chooser starts at once instead of a permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void askForFile() {
        ValueCallback<Uri[]> callback = answers::add;
        // True tells the web view that the app has taken the callback and will answer it.
        assertTrue(chromeClient.onShowFileChooser(activity.webView, callback, new FakeChooserParams()));
    }

    /** The page asks for a file; returns what the app started for it. */
    private Intent pageAsksForFile() {
        askForFile();
        // Taking the queued start consumes it, so later calls see only newer starts.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        return started.intent;
    }

    private Uri photoUri(Intent chooser) {
        // The capture intent is the first initial intent. Its EXTRA_OUTPUT is where the photo gets
        // written, and so it is the URI the page gets back.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    @Test
    public void chooserOffersPickerAndCameraAndAnswersThePageOnce() {
        grantCamera();
        Intent chooser = pageAsksForFile();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, files.getAction());
        assertEquals(Uri.parse(BuildConfig.APPLICATION_ID + "://pickmedia"), files.getData());
        Uri photo = photoUri(chooser);
        assertTrue(photo.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        // RESULT_OK with no data means the camera wrote the photo, so the page gets the photo URI.
        // The repeated result finds no waiting callback, leaving a single answer.
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test
    public void resultsReachTheWaitingRequest() {
        grantCamera();
        Intent chooser = pageAsksForFile();
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));

        chooser = pageAsksForFile();
        Uri second = Uri.parse("content://media/picker/0/image/43");
        // Several picks arrive as ClipData and reach the page in clip order.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("images", PICKED);
        clip.addItem(new ClipData.Item(second));
        several.setClipData(clip);
        shadow.receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{PICKED, second}, answers.get(1));

        chooser = pageAsksForFile();
        // Cancelling answers with null rather than leaving the page waiting.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // Asking while a request is still open answers the older one with null before starting a
        // new chooser, so there are four answers and the fourth is null.
        pageAsksForFile();
        pageAsksForFile();
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void cameraPermissionIsAskedForFirst() {
        // Without CAMERA, the only start is the permission dialog; the chooser waits for its
        // result.
        askForFile();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        assertNull(shadow.getNextStartedActivityForResult());

        // After a denial, the started intent is the pickmedia link itself, with no chooser or
        // camera option.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent files = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse(BuildConfig.APPLICATION_ID + "://pickmedia"), files.getData());

        // The second ask requests the permission again; that start is discarded, and a grant then
        // yields a chooser with a capture intent.
        askForFile();
        shadow.getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(photoUri(shadow.getNextStartedActivityForResult().intent));
    }

    @Test
    public void pickedImageReachesThePageThroughPickMediaActivity() {
        grantCamera();
        Intent files = pageAsksForFile().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The pickmedia link must resolve, within this package, to PickMediaActivity.
        String target = activity.getPackageManager().resolveActivity(files, 0).activityInfo.name;
        assertEquals(PickMediaActivity.class.getName(), target);

        PickMediaActivity cancelled = Robolectric.buildActivity(PickMediaActivity.class, files).setup().get();
        Intent picker = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // A cancelled picker finishes without answering, so the page's request stays open.
        shadowOf(cancelled).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertTrue(answers.isEmpty());

        PickMediaActivity pick = Robolectric.buildActivity(PickMediaActivity.class, files).setup().get();
        picker = shadowOf(pick).getNextStartedActivityForResult().intent;
        // PickMediaActivity launches the system photo picker for images.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(pick).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));

        assertTrue(pick.isFinishing());
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));
        // Picking also takes a persistable permission on the URI, which the content resolver then
        // lists.
        assertEquals(PICKED, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void recreatedPickerIsNotLaunchedAgainAndItsResultIsKept() {
        grantCamera();
        Intent files = pageAsksForFile().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        ActivityController<PickMediaActivity> rotated = Robolectric.buildActivity(PickMediaActivity.class, files).setup();
        int requestCode = shadowOf(rotated.get()).getNextStartedActivityForResult().requestCode;
        // After recreation the picker is not launched again, and the result arriving at the new
        // instance under the old request code still reaches the page.
        rotated.recreate();
        assertNull(shadowOf(rotated.get()).getNextStartedActivityForResult());
        shadowOf(rotated.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));

        // the process was recreated while the picker was open: no page is left to answer
        ActivityController<PickMediaActivity> restored = Robolectric.buildActivity(PickMediaActivity.class, files).setup();
        requestCode = shadowOf(restored.get()).getNextStartedActivityForResult().requestCode;
        // With ACTIVE_INSTANCE null there is no callback to reach; the result is dropped and the
        // activity still finishes.
        FullscreenActivity.ACTIVE_INSTANCE = null;
        restored.recreate();
        shadowOf(restored.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertTrue(restored.get().isFinishing());
    }

    @Test
    public void consoleMessagesAreLoggedAtTheirLevel() {
        // WARNING maps to Log.WARN, ERROR to Log.ERROR and LOG to Log.DEBUG, all under tag
        // "Console:", with text, line and source in the message.
        ConsoleMessage.MessageLevel[] levels = {ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.LOG};
        for (ConsoleMessage.MessageLevel level : levels) {
            assertTrue(chromeClient.onConsoleMessage(new ConsoleMessage(level.name(), "http://localhost:8080/app.js", 12, level)));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Console:");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals("ERROR (line 12 of http://localhost:8080/app.js)", logs.get(1).msg);
    }

    /**
     * Asks for one image file; createIntent returns null, so the intents checked above come from
     * the app, not from these params.
     */
    private static class FakeChooserParams extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }
}
