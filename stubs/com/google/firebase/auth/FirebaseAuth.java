package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, the sign-in service, which is not served here. It only
 * holds whether a user is signed in: the game signs in elsewhere, and a test plays that part with
 * signInAnonymously() and signOut().
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets the user at once, unlike Firebase, where this call is asynchronous and returns a Task.
     */
    public void signInAnonymously() {
        currentUser = new FirebaseUser();
    }

    public void signOut() {
        currentUser = null;
    }
}
