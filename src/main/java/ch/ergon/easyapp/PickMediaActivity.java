/*
 * Opens the system photo picker for images only, passes the chosen Uri to the running
 * FullscreenActivity, and then closes itself. The target activity is taken from a static field
 * when this activity is created. A read grant on the Uri is taken through that activity's content
 * resolver before the Uri is handed over.
 */
package ch.ergon.easyapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.appcompat.app.AppCompatActivity;

public class PickMediaActivity extends AppCompatActivity {

    private FullscreenActivity fullscreenActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once at creation. If no FullscreenActivity is active, this is null and any
        // selection is dropped.
        fullscreenActivity = FullscreenActivity.ACTIVE_INSTANCE;

        ActivityResultLauncher<PickVisualMediaRequest> pickVisualMedia =
            registerForActivityResult(new PickVisualMedia(), this::onMediaSelected);

        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
            .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
            .build();

        // The picker is launched only on the first creation. After a recreation, the launcher
        // registered above still receives the pending result, so launching again would open a
        // second picker.
        if (savedInstanceState == null) {
            pickVisualMedia.launch(request);
        }
    }

    /**
     * A null uri means the picker was cancelled. The activity finishes in every case, so it never
     * stays open empty.
     */
    private void onMediaSelected(Uri uri) {
        if(uri != null && fullscreenActivity != null) {
            grantReadPermission(uri);
            fullscreenActivity.onMediaSelected(uri);
        }
        finish();
    }

    private void grantReadPermission(Uri uri) {
        // The persistable read grant is only requested on API 30 (R) and above. On older levels
        // the Uri is passed without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fullscreenActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
