package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small replacement for the Firebase C++ messaging bridge, which is not served here. Each message
 * handed to it is appended as one line of JSON (its data, whether a notification opened it, and
 * its link or null) to a file in the app's files directory, for the game's side to read.
 */
public class MessageWriter {

    public static final String FILE_NAME = "firebase_messages";

    private static final MessageWriter DEFAULT_INSTANCE = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri link) {
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            JSONObject line = new JSONObject();
            line.put("data", new JSONObject(message.getData()));
            line.put("notificationOpened", notificationOpened);
            line.put("link", link == null ? JSONObject.NULL : link.toString());
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not write the message to " + FILE_NAME, e);
        }
    }
}
