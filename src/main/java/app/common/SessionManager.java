/*
 * Process-wide holder of the logged-in session model and a session token string, created lazily
 * under a lock. Session and token are independent: clearSession only nulls the session, so
 * AppState.logout resets the token separately. ApiClient reads the session on each request to
 * decide whether to send a SessionId header, and AppState.init supplies the context.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;

import com.beltetor.liverest.Api.Model.UserPasswordLogin.SessionModel;

public class SessionManager {
    private static SessionManager instance;
    private static final Object lock = new Object();

    /**
     * Package-private, so ApiClient and AppState read it directly; null means nobody is logged in.
     */
    SessionModel session = null;
    String sessionToken = "";

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @SuppressLint("CommitPrefEdits")
    public void clearSession() {
        session = null;
    }

    public SessionModel getSession() {
        return session;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setSession(SessionModel session) {
        this.session = session;
    }
}
