/*
 * Checks a new password typed twice, then sends it to the practice server's login.php. The
 * password goes out RSA-encrypted, together with the practice token, the install uuid and the app
 * key. A 200 reply swaps this screen for the login form in the login container, and any other
 * result raises the shared error dialog. The callbacks run on OkHttp's thread and post their UI
 * work to the main looper.
 */
package com.drasabex.mdtext.login;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.RsaCipher;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.utils.AppConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks for a new password, twice, after a sign-in with an expired or reset password, and sends it
 * to login.php encrypted like the login's. Success returns to the login form.
 */
public class ChangePasswordFragment extends Fragment {
    private EditText passwordField;
    private EditText confirmField;
    /**
     * The shared SessionManager, supplying the HTTP client, the practice domain and the practice
     * token.
     */
    private SessionManager api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        passwordField = (EditText) view.findViewById(R.id.new_password);
        confirmField = (EditText) view.findViewById(R.id.confirm_password);
        api = SessionManager.getInstance();
        view.findViewById(R.id.button_change_password).setOnClickListener((View v) -> attemptChange());
        return view;
    }

    private void attemptChange() {
        String password = passwordField.getText().toString();
        String confirmation = confirmField.getText().toString();
        // Old errors are cleared first so only the field that fails this time is marked.
        passwordField.setError(null);
        confirmField.setError(null);

        // Checked in order: empty password, empty confirmation, then mismatch, and only the first
        // failure is shown. For example, "abc" and "abd" pass both emptiness checks and fail on
        // the mismatch, which marks the confirmation field.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            passwordField.requestFocus();
        } else if (TextUtils.isEmpty(confirmation)) {
            confirmField.setError(getString(R.string.error_field_required));
            confirmField.requestFocus();
        } else if (!password.equals(confirmation)) {
            confirmField.setError(getString(R.string.error_password_match));
            confirmField.requestFocus();
        } else {
            sendPassword(password);
        }
    }

    private void sendPassword(String password) {
        // Encrypted with the key from AppConstants into Base64 text. The token sent is the
        // practice token, not the text server token.
        FormBody formBody = new FormBody.Builder()
            .add("password", RsaCipher.encryptWithPublicKey(password, AppConstants.getPublicKey()))
            .add("token", api.getToken())
            .add("uuid", MDTextApplication.getInstance().getUuid())
            .add("accion", "cambiarPassword")
            .add("key", AppConstants.getKeyApp())
            .build();
        // Goes to the practice domain held by the session, unlike the text.php requests, which go
        // to the text server.
        Request request = new Request.Builder()
            .url(AppConstants.getHttpsPrefix() + api.getDomain() + AppConstants.getPathHandler()
                + "login.php")
            .post(formBody)
            .build();
        api.newCall(request).enqueue(new Callback() {
            // Bound to the main looper when the call is enqueued, so both callbacks can touch
            // views.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> api.showError(getActivity(), 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code is used; the body is never read.
                final int statusCode = response.code();
                handler.post(() -> {
                    if (statusCode == 200) {
                        // A replace with no back-stack entry, so Back does not return to this
                        // screen.
                        getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.there_come, R.animator.there_gone)
                            .replace(R.id.fragment_container_login, new RegisterFragment())
                            .commit();
                    } else {
                        api.showError(getActivity(), statusCode);
                    }
                });
            }
        });
    }
}
