/*
 * Handles incoming Firebase push messages, choosing a path by whether this app currently has a
 * task. With no task, a signed-in user and a "messageKey" of 2, it records the inviter's details
 * in two SharedPreferences files and shows a single invitation notification that opens
 * MessagingUnityPlayerActivity. When a task exists, every message goes to the Firebase C++
 * MessageWriter.
 */
package com.torbera.penguintrap;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned from FirebaseAuth.getInstance() on each received message before it is read.
     */
    FirebaseAuth auth;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        auth = FirebaseAuth.getInstance();
        // Uses the task check rather than applicationInForeground, so a backgrounded but
        // still-present task also takes the MessageWriter path.
        if (!applicationRunning(this)){
            // Integer.parseInt throws NumberFormatException if "messageKey" is present but not
            // numeric, and only the value 2 leads to an invitation.
            if ((auth.getCurrentUser() != null) && (remoteMessage != null) && (remoteMessage.getData() != null) && (remoteMessage.getData().get("messageKey") != null) && (Integer.parseInt(remoteMessage.getData().get("messageKey")) == 2)){
                showAskToPlayNotification(remoteMessage.getData().get("name"),remoteMessage.getData().get("playerId"),remoteMessage.getData().get("roomId"));
            }
        }else{
            // Runs for every message while a task exists, whatever its key and whether or not a
            // user is signed in.
            handleIntent(this, remoteMessage);
        }
    }

    /**
     * True when any running task's base activity has this package name, compared
     * case-insensitively; the loop keeps scanning after a match.
     */
    private boolean applicationRunning(Context c) {
        boolean running = false;
        ActivityManager am = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (c.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                running = true;
        }
        return running;
    }

    /**
     * Looks only at the first entry of the process list and needs it to be this package at
     * IMPORTANCE_FOREGROUND.
     */
    private boolean applicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        boolean isActivityFound = false;

        if (processes.get(0).processName.equalsIgnoreCase(getPackageName()) && processes.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isActivityFound = true;
        }

        return isActivityFound;
    }

    /**
     * The same four keys go into both preference files before the duplicate check, so the latest
     * inviter and time are stored even when no new notification is shown.
     */
    public void showAskToPlayNotification(String name,String playerId,String roomId) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.torbera.penguintrap", Context.MODE_PRIVATE);
        SharedPreferences playerPrefs = getSharedPreferences("com.torbera.penguintrap.v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SharedPreferences.Editor playerPrefsEditor = playerPrefs.edit();
        editor.putString("invite","1");
        editor.putString("playerName",name);
        editor.putString("playerId",playerId);
        editor.putString("time",String.valueOf(System.currentTimeMillis()));
        editor.apply();
        playerPrefsEditor.putString("invite","1");
        playerPrefsEditor.putString("playerName",name);
        playerPrefsEditor.putString("playerId",playerId);
        playerPrefsEditor.putString("time",String.valueOf(System.currentTimeMillis()));
        playerPrefsEditor.apply();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications exists from API 23, so older devices skip the duplicate check and
        // always post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                // Notification id 1 is the invitation, so at most one is visible; a second invite
                // while one is showing only updates the stored preferences.
                if (notification.getId() == 1) return;
            }
        }
        int NOTIFICATION_ID = 1;
        Intent intent = new Intent(this, MessagingUnityPlayerActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID = "channel-01";
        String CHANNEL_NAME = "Penguin Trap Notifications";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.penguin);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.app_icon));
        builder.setContentTitle("Can i play with you ?");
        builder.setContentText("Your friend \"" + name + "\" ask you to play with him.");
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        // Removes the notification after 30000 ms, that is 30 seconds.
        builder.setTimeoutAfter(30000);
        builder.setAutoCancel(true);
        // From API 26 a notification posts only to an existing channel, so "channel-01" is created
        // before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setDescription("Penguin Trap Notification Channel");
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    static void handleIntent(Context context, RemoteMessage message) {
        MessageWriter writer = MessageWriter.defaultInstance();
        // Passes the data URI taken from the message's intent form.
        writer.writeMessage(context, message, true, message.toIntent().getData());
    }
}
