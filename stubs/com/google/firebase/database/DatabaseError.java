// Stand-in for the Firebase client (in-memory, for running under Robolectric); the stand-in never fails.
package com.google.firebase.database;

public class DatabaseError {
}
