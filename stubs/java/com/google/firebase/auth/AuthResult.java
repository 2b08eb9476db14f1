// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served by Maven Central):
// the result type of a sign-in Task; the app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
