// Stand-in for the Firebase client (in-memory, for running under Robolectric): sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    // No account checks: the task is already complete, its listeners run on the main thread.
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }
}
