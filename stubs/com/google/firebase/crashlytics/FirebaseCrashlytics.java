package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which is not served: it reports nothing and only keeps the
 * collection flag it is given.
 */
public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    private Boolean collectionEnabled;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        collectionEnabled = enabled;
    }

    public Boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
