// Stand-in for the Firebase client (in-memory, for running under Robolectric).
package com.google.firebase.auth;

public interface AuthResult {
}
