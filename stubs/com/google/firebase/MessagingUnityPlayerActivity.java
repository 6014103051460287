package com.google.firebase;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity, which is not served here. The invite
 * notification opens it; the game itself is not part of this project.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
