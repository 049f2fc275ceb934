/*
 * Stand-in for Firebase Remote Config. An outside service: nothing is fetched and every flag is
 * false.
 */
package com.google.firebase.remoteconfig;

import java.util.function.Consumer;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public FetchTask fetchAndActivate() {
        return new FetchTask();
    }

    /** The pending fetch (a Task in Firebase): it never completes here. */
    public static final class FetchTask {
        public FetchTask addOnFailureListener(Consumer<Exception> listener) {
            return this;
        }
    }
}
