/*
 * Robolectric tests feed MyFirebaseMessagingService.onMessageReceived messages built from key and
 * value strings. Each test then checks the lines appended to the MessageWriter file, the invite
 * fields saved in two preference files, and the notifications posted. Which outcome is expected
 * depends on two pieces of shared state: whether the activity manager reports a task based on
 * MessagingUnityPlayerActivity, and whether the FirebaseAuth singleton holds a user.
 */
package com.torbera.penguintrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static final String[] PREFERENCE_FILES = {"com.torbera.penguintrap", "com.torbera.penguintrap.v2.playerprefs"};

    private MyFirebaseMessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // setupService builds the service and runs its onCreate, and the notification manager is
        // taken from that service so shadowOf sees what it posts.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stub's FirebaseAuth is one static instance, so this sign-in and the sign-out after
        // each test decide the user that every test sees.
        FirebaseAuth.getInstance().signInAnonymously();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
     * For example, message("messageKey", "7", "score", "42") gives messageKey=7 and score=42 as
     * strings.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static RemoteMessage invite(String name) {
        // These tests treat messageKey 2 as an invite. invite("Ann") gives playerId Ann-id and
        // roomId room-Ann.
        return message("messageKey", "2", "name", name, "playerId", name + "-id", "roomId", "room-" + name);
    }

    private SharedPreferences preferences(String file) {
        return service.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    @Test
    public void everyMessageWhileTheGameRunsGoesToMessageWriter() throws Exception {
        // A running task whose base activity is the game activity makes the service see the game
        // as running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(service, MessagingUnityPlayerActivity.class);
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        service.onMessageReceived(invite("Ann"));
        service.onMessageReceived(message("messageKey", "7", "score", "42"));

        // One JSON line is appended per message, so two calls give two lines in call order.
        List<String> lines = Files.readAllLines(new File(service.getFilesDir(), MessageWriter.FILE_NAME).toPath());
        assertEquals(2, lines.size());
        JSONObject first = new JSONObject(lines.get(0));
        assertEquals("Ann", first.getJSONObject("data").getString("name"));
        assertEquals("2", first.getJSONObject("data").getString("messageKey"));
        // Messages forwarded while the game runs are expected with notificationOpened true and a
        // JSON null link.
        assertTrue(first.getBoolean("notificationOpened"));
        assertTrue(first.isNull("link"));
        assertEquals("42", new JSONObject(lines.get(1)).getJSONObject("data").getString("score"));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void anInviteWhileTheGameHasNoTaskIsStoredAndNotified() {
        // No tasks were set, so the activity manager reports none and the invite takes the stored
        // and notified path.
        service.onMessageReceived(invite("Ann"));

        for (String file : PREFERENCE_FILES) {
            assertEquals("1", preferences(file).getString("invite", null));
            assertEquals("Ann", preferences(file).getString("playerName", null));
            assertEquals("Ann-id", preferences(file).getString("playerId", null));
            assertNotNull(preferences(file).getString("time", null));
        }
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("channel-01", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("channel-01").getImportance());
        assertEquals("Can i play with you ?", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("\"Ann\""));
        assertEquals(R.drawable.penguin, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // At 30000 ms, the system cancels the notification after 30 seconds if it is still shown.
        assertEquals(30000, notification.getTimeoutAfter());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aSecondInviteWhileTheFirstIsShownOnlyUpdatesThePreferences() {
        service.onMessageReceived(invite("Ann"));
        service.onMessageReceived(invite("Bob"));

        // There is still one notification, with Ann's text: the second invite is not reposted,
        // though Bob's values overwrite Ann's in both files.
        assertEquals(1, shadowOf(notificationManager).size());
        assertTrue(shadowOf(notificationManager).getNotification(1).extras.getString(Notification.EXTRA_TEXT).contains("\"Ann\""));
        for (String file : PREFERENCE_FILES) {
            assertEquals("Bob", preferences(file).getString("playerName", null));
            assertEquals("Bob-id", preferences(file).getString("playerId", null));
        }
    }

    @Test
    public void messagesThatAreNoInviteForASignedInUserAreDropped() {
        // The first message has no messageKey, the second has key 3, and the third is an invite
        // sent after sign-out. None of them may write a preference or post a notification.
        service.onMessageReceived(message("name", "Ann"));
        service.onMessageReceived(message("messageKey", "3", "name", "Ann"));
        FirebaseAuth.getInstance().signOut();
        service.onMessageReceived(invite("Ann"));

        for (String file : PREFERENCE_FILES) {
            assertTrue(preferences(file).getAll().isEmpty());
        }
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void aNonNumericKeyThrows() {
        // messageKey is parsed as a number, so "invite" is expected to throw a
        // NumberFormatException out of onMessageReceived.
        assertThrows(NumberFormatException.class, () -> service.onMessageReceived(message("messageKey", "invite")));
    }
}
