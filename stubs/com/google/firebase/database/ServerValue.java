// Stand-in for the Firebase client (in-memory, for running under Robolectric).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    // Written anywhere, becomes the current time in milliseconds.
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
