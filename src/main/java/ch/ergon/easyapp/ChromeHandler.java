/*
 * Connects a WebView's chrome events to the hosting FullscreenActivity by forwarding page console
 * output to the Android log and running file selection for uploads. showCameraOrFileChooser keeps
 * the page's callback, builds a camera intent, a file-picking intent or both from two permission
 * flags, and launches one with a fixed request code. The answer comes back through
 * onActivityResult or onMediaSelected, and both end in setSelectedFiles, which hands the URIs to
 * the callback and clears it. imageUri is shared between launching the camera and reading its
 * result, so a camera answer is read from where the launch pointed it.
 */
package ch.ergon.easyapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChromeHandler extends WebChromeClient {

    private static final String TAG = "ChromeHandler";

    /**
     * The page's pending upload callback; at most one is kept, and it is cleared once it has been
     * answered.
     */
    private ValueCallback<Uri[]> valueCallback;
    /**
     * onActivityResult only reads a result that carries this code.
     */
    private static final int REQUEST_CODE_CHOOSE_FILE_SOURCE_ACTION = 111;
    private final FullscreenActivity fullscreenActivity;

    /**
     * Output location given to the camera; it is read back when the camera result carries no data
     * of its own.
     */
    private Uri imageUri;
    /**
     * Both flags start false, so until the owner sets them a chooser request ends in the
     * missing-permission dialog.
     */
    private boolean cameraAccessAllowed = false;
    private boolean fileUploadAllowed = false;

    public ChromeHandler(FullscreenActivity fullscreenActivity) {
        this.fullscreenActivity = fullscreenActivity; // activity to open the camera / new activities
    }

    /* Allow HTML5 console messages to be shown in Android log */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // WARNING maps to warn and ERROR to error; every other level, such as LOG, TIP or DEBUG,
        // is logged at debug.
        switch( consoleMessage.messageLevel() ) {
            case WARNING:
                Log.w("Console:", consoleMessage.message() + " (line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() + ")");
                break;
            case ERROR:
                Log.e(  "Console:", consoleMessage.message() + " (line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() + ")");
                break;
            default:
                Log.d("Console:", consoleMessage.message() + " (line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() + ")");
                break;
        }

        // Returning true tells the WebView the message was handled here.
        return true;
    }

    public void setCameraAccessAllowed(boolean cameraAccessAllowed) {
        this.cameraAccessAllowed = cameraAccessAllowed;
    }

    public void setFileUploadAllowed(boolean fileUploadAllowed) {
        this.fileUploadAllowed = fileUploadAllowed;
    }

    /* Allow HTML file upload, access camera and init photo upload */
    public void showCameraOrFileChooser(
            final ValueCallback<Uri[]> filePathCallback,
            final boolean allowMultiple)
    {
        // An earlier request that was never answered is completed with null before it is replaced,
        // so that request does not stay open.
        if (this.valueCallback != null) {
            this.valueCallback.onReceiveValue(null);
        }
        this.valueCallback = filePathCallback;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraAccessAllowed) {
                // Create the File where the photo should go
                File photoFile;
                try {
                    photoFile = createImageFile();
                      // From Android Q a MediaStore row under Pictures supplies a content URI, and
                      // the temporary file only lends its name; older versions point the camera
                      // straight at the file.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final ContentResolver resolver = fullscreenActivity.getContentResolver();
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.getName());
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } else {
                        imageUri = Uri.fromFile(photoFile);
                    }
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    cameraIntent.putExtra("PhotoPath", imageUri);
                } catch (IOException e) {
                    Log.e(TAG, "Image file creation failed", e);
                    cameraIntent = null;
                    // The flag stays false for later calls until setCameraAccessAllowed runs
                    // again, and the branches below then skip the camera.
                    cameraAccessAllowed = false;
                }
        } else {
            cameraIntent = null;
        }

        // Left empty when there is no camera intent, so the chooser gets no extra entries.
        Intent[] initialIntents = new Intent[0];
        if (cameraIntent != null) {
            initialIntents = new Intent[] { cameraIntent };
        }

        // The file picker is addressed by a URI whose scheme is the package name followed by the
        // pickmedia host.
        Intent fileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullscreenActivity.getApplication().getPackageName() + "://pickmedia"));
        // Both flags give a chooser with file picking as the main intent and the camera as an
        // extra entry. Camera alone launches the camera directly only from Q on, and file upload
        // alone launches the picker. For example, camera allowed on Android P with upload off
        // reaches the dialog.
        if (cameraAccessAllowed && fileUploadAllowed) {
            // Launch with both capabilities: camera and file upload
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
            this.fullscreenActivity.startActivityForResult(chooserIntent, REQUEST_CODE_CHOOSE_FILE_SOURCE_ACTION);
        } else if (cameraAccessAllowed && canTakePhotosWithoutStoragePermission()) {
            // Launch with photo capability only, no storage permission required
            this.fullscreenActivity.startActivityForResult(cameraIntent, REQUEST_CODE_CHOOSE_FILE_SOURCE_ACTION);
        } else if (fileUploadAllowed) {
            this.fullscreenActivity.startActivityForResult(fileIntent, REQUEST_CODE_CHOOSE_FILE_SOURCE_ACTION);
        } else {
            this.fullscreenActivity.showConfirmDialog(fullscreenActivity, R.string.err_missing_permission_title, R.string.err_missing_upload_permission_text, android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * From Q on the photo goes through a MediaStore insert, so no storage write permission is
     * needed.
     */
    private boolean canTakePhotosWithoutStoragePermission() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    public String[] getFileChooserPermissions() {
        String[] permissions;
        // TIRAMISU and newer need only CAMERA. Q up to before TIRAMISU adds read access, and older
        // versions need read and write access as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[1]; // Camera only

            permissions[0] = Manifest.permission.CAMERA;
        } else if (canTakePhotosWithoutStoragePermission()) {
            permissions = new String[2]; // No write permission needed

            permissions[0] = Manifest.permission.CAMERA;
            permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permissions = new String[3]; // Legacy: storage permissions necessary

            permissions[0] = Manifest.permission.CAMERA;
            permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
            permissions[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        return permissions;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "file" + "_" + timeStamp + "_";
        try {
            // Any failure with the public DCIM directory falls back to the default temp directory,
            // and an IOException from that fallback reaches the caller.
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception ex) {
            // Fall back to the default temp directory
            return File.createTempFile(imageFileName, ".jpg");
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive with no request pending are ignored.
        if (valueCallback == null) {
            return;
        }

        Uri[] results = null;

        // A cancelled or failed result leaves results null, which tells the page that nothing was
        // selected.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_FILE_SOURCE_ACTION) {
                // With no data URI and no clip data the result is taken as a camera photo, stored
                // at imageUri; if imageUri is null the result stays null.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    /* Camera photo was taken */
                    if (imageUri != null) {
                        results = new Uri[1];
                        results[0] = imageUri;
                    }
                } else {

                    /* Browse photo was chosen */
                    if (data != null) {
                        // A single data URI wins over clip data; clip items are copied in their
                        // original order.
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (data.getClipData() != null) {
                            final int numClipData = data.getClipData().getItemCount();
                            results = new Uri[numClipData];
                            for (int i = 0; i < numClipData; i++) {
                                results[i] = data.getClipData().getItemAt(i).getUri();
                                this.fullscreenActivity.showConfirmDialog(fullscreenActivity, R.string.err_unsupported_file_type_title, R.string.err_unsupported_file_type_text, android.R.drawable.ic_dialog_alert);
                            }
                        }
                    }

                }
            }
        }

        // Every path that passes the null check ends here, so the callback is answered exactly
        // once.
        setSelectedFiles(results);
    }

    /**
     * A second call after the callback is cleared does nothing.
     */
    public void setSelectedFiles(Uri[] results) {
        if (valueCallback != null) {
            valueCallback.onReceiveValue(results);
            valueCallback = null;
        }
    }

    public void onMediaSelected(Uri mediaUri) {
        setSelectedFiles(new Uri[] { mediaUri });
    }

}
