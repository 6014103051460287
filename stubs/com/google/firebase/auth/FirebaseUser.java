package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's signed-in user, which is not served here. The app only
 * asks whether there is one.
 */
public class FirebaseUser {
}
