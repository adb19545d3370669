package com.drasabex.mdtext.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The signed-in session: one HTTP client whose cookie jar keeps the server's session cookies, the
 * practice domain, the practice token, the text server token and the push session id.
 */
public class SessionManager {
    private static SessionManager instance;

    private final List<Cookie> cookies = new ArrayList<>();
    private final OkHttpClient client;
    private String domain;
    private String token;
    private String tokenText;
    private String sessionId;

    private SessionManager() {
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                synchronized (cookies) {
                    for (Cookie cookie : received) {
                        // A cookie replaces the one of the same name, domain and path.
                        for (int i = cookies.size() - 1; i >= 0; i--) {
                            Cookie old = cookies.get(i);
                            if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                                    && old.path().equals(cookie.path())) {
                                cookies.remove(i);
                            }
                        }
                        cookies.add(cookie);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> matching = new ArrayList<>();
                synchronized (cookies) {
                    for (Cookie cookie : cookies) {
                        if (cookie.matches(url)) {
                            matching.add(cookie);
                        }
                    }
                }
                return matching;
            }
        }).build();
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }

    /**
     * The session cookies for a WebView: each bundle holds one cookie, as a Set-Cookie value,
     * under "cookie".
     */
    public ArrayList<Bundle> getCookies() {
        ArrayList<Bundle> list = new ArrayList<>();
        synchronized (cookies) {
            for (Cookie cookie : cookies) {
                Bundle bundle = new Bundle();
                bundle.putString("cookie", cookie.toString());
                list.add(bundle);
            }
        }
        return list;
    }

    /**
     * Code 0 means no connection; 401 means the session has expired, and OK goes back to the
     * login screen; any other code is named in the message.
     */
    public void showError(final Context context, int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setIcon(R.drawable.ic_warning)
                .setCancelable(false);
        if (code == 0) {
            builder.setMessage(R.string.error_connection).setPositiveButton(R.string.ok, null);
        } else if (code == 401) {
            builder.setMessage(R.string.error_session)
                    .setPositiveButton(R.string.ok, (dialog, which) -> Utilities.goToLogin(context));
        } else {
            builder.setMessage(context.getString(R.string.error_server, code))
                    .setPositiveButton(R.string.ok, null);
        }
        builder.show();
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenText() {
        return tokenText;
    }

    public void setTokenText(String tokenText) {
        this.tokenText = tokenText;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
