package ch.ergon.easyapp;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class WebViewHandler$$ExternalSyntheticApiModelOutline0 {
    public static Intent m(FullscreenActivity fullscreenActivity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
        return fullscreenActivity.registerReceiver(receiver, intentFilter, flags);
    }
}
