// Stands in for Firebase Authentication: a signed-in user is set here, its ID-token listeners are told, and its ID token
// is the one it carries.
package com.google.firebase.auth;

import M2.AuthProvider;
import M2.IdTokenListener;
import M2.ListenerCountTracker;
import authimpl.AuthUserImpl;
import authmodel.TokenResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import core.AppInstance;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth implements AuthProvider {
    private static final HashMap<AppInstance, FirebaseAuth> INSTANCES = new HashMap<>();

    /** The app, its ID-token listeners, and the tracker of how many there are. */
    public final AppInstance app;
    public final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    public ListenerCountTracker idTokenListenerCountTracker;

    private volatile AuthUserImpl currentUser;

    private FirebaseAuth(AppInstance app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance(AppInstance app) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, FirebaseAuth::new);
        }
    }

    public AuthUserImpl getCurrentUser() {
        return currentUser;
    }

    /** Signs [user] in, or out when null, and tells each ID-token listener. */
    public void setCurrentUser(AuthUserImpl user) {
        currentUser = user;
        for (IdTokenListener listener : idTokenListeners) {
            listener.onIdTokenChanged();
        }
    }

    @Override
    public String getUid() {
        AuthUserImpl user = currentUser;
        return user == null ? null : user.uid;
    }

    /** Gets the ID token of a user who must still be signed in. */
    public Task<Object> getAccessToken(AuthUserImpl user, boolean forceRefresh) {
        if (user != currentUser) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_TOKEN_EXPIRED", "The user is no longer signed in."));
        }
        return Tasks.forResult(new TokenResult(user.idToken, forceRefresh));
    }
}
