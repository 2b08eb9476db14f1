// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served by Maven
// Central): the signed-in anonymous user and its id.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }
}
