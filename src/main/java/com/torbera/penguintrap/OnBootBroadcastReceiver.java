/*
 * Starts MyFirebaseMessagingService on any broadcast this receiver gets, using an explicit class
 * so the action string plays no part in resolving the service.
 */
package com.torbera.penguintrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent("com.torbera.penguintrap.MyFirebaseMessagingService");
        startServiceIntent.setClass(context, MyFirebaseMessagingService.class);
        context.startService(startServiceIntent);
    }
}
