/*
 * Registers a broadcast receiver on the given FullscreenActivity with explicit flags and returns
 * the result of registerReceiver.
 */
package ch.ergon.easyapp;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistration {
    public static Intent register(FullscreenActivity fullscreenActivity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
        return fullscreenActivity.registerReceiver(receiver, intentFilter, flags);
    }
}
