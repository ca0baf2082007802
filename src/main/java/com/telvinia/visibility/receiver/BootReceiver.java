/*
 * Turns off the keyguard through a KeyguardLock tagged with the app's visibility string, then
 * opens VisibilityActivity in a new task, whatever broadcast arrives.
 */
package com.telvinia.visibility.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvinia.visibility.R;
import com.telvinia.visibility.activity.VisibilityActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyguardManager.KeyguardLock keyguardLock;
        KeyguardManager keyguardManager;

        keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager
                .newKeyguardLock(context.getResources()
                        .getString(R.string.visibility));
        keyguardLock.disableKeyguard();
        Intent launchIntent = new Intent(context, VisibilityActivity.class);
        // A receiver's Context is not an Activity, and Android refuses to start an activity from
        // such a context unless FLAG_ACTIVITY_NEW_TASK is set.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

    }
}
