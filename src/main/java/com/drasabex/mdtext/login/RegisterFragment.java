/*
 * Drives the login screen: it restores credentials saved on the device, loads the practice list
 * and the chosen practice's content categories from the server, and sends a login request whose
 * answer decides the next screen. onCreate opens the Android key store key pair that encrypts the
 * saved username, password and secret, and onViewCreated reads them back, fills the form and
 * starts the practice and category requests. Picking a practice sets the session domain, which the
 * category and login requests both use to build their URLs. Login is refused until categories have
 * loaded, and a good login either opens the password change screen or saves the practice and moves
 * to MainActivity.
 */
package com.drasabex.mdtext.login;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.RsaCipher;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.data.MDTextContract;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.models.login.Practice;
import com.drasabex.mdtext.models.login.User;
import com.drasabex.mdtext.models.whiteboard.Category;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    // Flag's values
    private int resetFlagValue = 0;
    /**
     * Compared case-insensitively with the user's "expira" field; a match shows the
     * expired-password dialog before any other outcome.
     */
    private String expiredFlagValue = "YES";

    // UI references.
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button practiceButton;
    private ImageView fingerprintIcon;

    // Objects, reference
    private SessionManager api;
    private SharedPreferences prefs;
    private ContentResolver mContentResolver;
    private MDTextApplication application;
    /**
     * Non-null only while a login request is running; attemptLogin returns early while it is set,
     * and onPostExecute and onCancelled clear it.
     */
    private LoginTask loginTask = null;
    /**
     * Stays null until a syncPractices callback fills it, which is why the practice button starts
     * disabled and is enabled only once this list is non-empty.
     */
    private ArrayList<Practice> practices;
    private KeyguardManager keyguardManager;

    // Keys
    private String[] savedCredentials;
    private int usernameIndex = 0;
    private int passwordIndex = 1;
    private KeyStore keyStore;
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
    private int authMode = 0; // * 0 (No key), 1 (Existing key read), 2 (New key created)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyguardManager = getActivity().getSystemService(KeyguardManager.class);
        prefs = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE);
        mContentResolver = getActivity().getContentResolver();
        application = MDTextApplication.getInstance();
        api = SessionManager.getInstance();

        // Must run before onViewCreated, because loadSavedCredentials decrypts only when this step
        // set authMode to 1.
        initKeyStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        usernameField = (EditText) view.findViewById(R.id.username_login);
        passwordField = (EditText) view.findViewById(R.id.password_login);
        loginButton = (Button) view.findViewById(R.id.button_login);
        practiceButton = (Button) view.findViewById(R.id.practice_login);
        fingerprintIcon = (ImageView) view.findViewById(R.id.fingerprint_login);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each slot is an empty string, never null, when nothing was saved or decryption failed,
        // so the isEmpty and equalsIgnoreCase calls below are safe.
        savedCredentials = loadSavedCredentials();
        String username = savedCredentials[usernameIndex];
        if(!username.isEmpty()) {
            usernameField.setText(username);
        }

        // Kept disabled until syncPractices has a non-empty list, since showPracticePicker sizes
        // its arrays from that list.
        practiceButton.setEnabled(false);
        practiceButton.setOnClickListener((View v) -> showPracticePicker());
        syncPractices();

        String domain = prefs.getString(AppConstants.getDomainKey(), "");
        if (!domain.isEmpty()) {
            String practice = prefs.getString(AppConstants.getPracticeKey(), "");
            practiceButton.setText(practice);
            // The saved domain has to be in the session before fetchCategories, because that
            // request builds its URL from api.getDomain().
            api.setDomain(domain);
            fetchCategories();
        }

        loginButton.setOnClickListener((View v) -> {
            // Login stays blocked until categories have loaded. Any fetchCategories failure sets
            // them back to null.
            if (application.getCategories() == null) {
                Utilities.buildAlertDialog(getActivity(), R.string.error_content,
                    "Warning", R.drawable.ic_warning).show();
            } else {
                attemptLogin(usernameField.getText().toString(), passwordField.getText().toString());
            }
        });

        // The icon is offered only when the device has a lock screen and both a username and a
        // password were restored, since a confirmed credential is used to log in with the saved
        // password.
        if (keyguardManager.isDeviceSecure() && !savedCredentials[usernameIndex].equalsIgnoreCase("")
            && !savedCredentials[passwordIndex].equalsIgnoreCase("")) {
            fingerprintIcon.setVisibility(View.VISIBLE);
        }

        fingerprintIcon.setOnClickListener((View v) -> startFingerprintAuth());

        // Esta solicitando la aplicacion acceso root.
        checkRootAccess();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one startFingerprintAuth passes to startActivityForResult.
        switch (requestCode) {
            case 1:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // The username comes from the form, which onViewCreated filled from the saved
                    // value, while the password comes from the decrypted saved value and is copied
                    // into the form as well.
                    String username = usernameField.getText().toString().trim();
                    String password = savedCredentials[passwordIndex];
                    passwordField.setText(password);
                    attemptLogin(username, password);
                } else {
                    Toast.makeText(getActivity(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void startFingerprintAuth() {
        // createConfirmDeviceCredentialIntent returns null when no lock screen is set, so nothing
        // starts in that case.
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("MDText Login", null);
        if (intent != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens the Android key store and loads the login key pair under the app's alias, creating it
     * first if the alias is absent. authMode records which case happened: 1 when an existing pair
     * was read, 2 when RsaCipher.createKeyPair made a new one, and it stays 0 with both keys null
     * if creation returned false.
     */
    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store has to be loaded, here with a null parameter, before
            // containsAlias or getEntry can be called.
            keyStore.load(null);
            if (keyStore.containsAlias(AppConstants.getAliasKeyLogin())) {
                privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(AppConstants.getAliasKeyLogin(), null)).getPrivateKey();
                publicKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(AppConstants.getAliasKeyLogin(), null)).getCertificate().getPublicKey();
                authMode = 1;
            } else {
                if (RsaCipher.createKeyPair(getActivity())) {
                    privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(AppConstants.getAliasKeyLogin(), null)).getPrivateKey();
                    publicKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(AppConstants.getAliasKeyLogin(), null)).getCertificate().getPublicKey();
                    authMode = 2;
                }
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | UnrecoverableEntryException e) {
            // Any key store failure is rethrown unchecked, so onCreate fails instead of continuing
            // with no key store.
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    /**
     * Values saved under a previous key pair can be decrypted only with that same pair, so
     * decryption is tried only when authMode is 1. With a newly created pair (mode 2) or no pair
     * (mode 0), both slots stay empty. A decrypt that returns null also leaves its slot empty
     * instead of failing.
     */
    private String[] loadSavedCredentials() {
        String[] credentials = new String[2];
        credentials[usernameIndex] = "";
        credentials[passwordIndex] = "";
        if (authMode == 1) {
            // Obtiene usuario
            String value = prefs.getString(AppConstants.getUserKey(), "");
            if (!value.isEmpty()) {
                value = RsaCipher.decrypt(privateKey, value);
                if (value != null) {
                    credentials[usernameIndex] = value;
                }
            }

            // Obtiene password
            value = prefs.getString(AppConstants.getPasswordKey(), "");
            if (!value.isEmpty()) {
                value = RsaCipher.decrypt(privateKey, value);
                if (value != null) {
                    credentials[passwordIndex] = value;
                }
            }
        }
        return credentials;
    }

    /**
     * Shows a spinner that cannot be dismissed by the user and posts the app UUID, action and app
     * key to the session domain's content endpoint. On success the parsed list is stored in the
     * application; on a network error or a non-200 status the categories are reset to null, which
     * keeps the login button blocked.
     */
    private void fetchCategories() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        RequestBody formBody = new FormBody.Builder()
            .add("uuid", application.getUuid())
            .add("accion", "mdtext")
            .add("key", AppConstants.getKeyApp())
            .build();
        Request request = new Request.Builder()
            .url(AppConstants.getHttpsPrefix() + api.getDomain() + AppConstants.getPathHandler()
                + "contenido.php")
            .post(formBody)
            .build();
        api.newCall(request).enqueue(new Callback() {
            // Callbacks run on an OkHttp background thread, so all dialog and view work is posted
            // to the main looper through this handler.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure here is reported to showError with code 0, the same code
                // LoginTask.onCancelled uses for a network error.
                e.printStackTrace();
                handler.post(() -> {
                    progressDialog.dismiss();
                    application.setCategories(null);
                    api.showError(getActivity(), 0);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int statusCode = response.code();
                if (statusCode == 200) {
                    // Parsing runs on the background thread before the post. If parsing fails,
                    // categories are cleared.
                    parseCategories(response.body().string());
                    handler.post(() -> {
                        progressDialog.dismiss();
                        // parseCategories ran before this post, so a null here means the body was
                        // not the expected JSON and the content warning is shown instead of the
                        // error for a status code.
                        if (application.getCategories() == null) {
                            Utilities.buildAlertDialog(getActivity(), R.string.error_content,
                                "Warning", R.drawable.ic_warning).show();
                        }
                    });
                } else {
                    // The body is not read on this branch, so the response is closed explicitly to
                    // release the connection.
                    response.close();
                    handler.post(() -> {
                        progressDialog.dismiss();
                        application.setCategories(null);
                        api.showError(getActivity(), statusCode);
                    });
                }
            }
        });
    }

    /**
     * Expects a JSON object whose "categorias" field holds the category list. Any error is logged
     * and clears the categories.
     */
    private void parseCategories(String body) {
        // Example: the body {"categorias":"[...]"} yields the list parsed from the string in that
        // field; a body without the field makes getString throw, and the catch sets the categories
        // to null.
        Gson gson = new GsonBuilder().create();
        JSONObject response;
        try {
            response = new JSONObject(body);
            Type listType = new TypeToken<List<Category>>() {}.getType();
            ArrayList<Category> categories = gson.fromJson(response.getString("categorias"), listType);
            application.setCategories(categories);
        } catch (Exception e) {
            e.printStackTrace();
            application.setCategories(null);
        }
    }

    /**
     * Runs "su" only to test whether it can be started. If exec throws IOException, nothing more
     * happens and the screen stays usable. If it starts, the process is destroyed at once and a
     * dialog that cannot be dismissed is shown, whose only button closes the activity and opens
     * the home screen.
     */
    private void checkRootAccess() {
        try {
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView messageText = new TextView(getActivity());
            messageText.setText(getActivity().getResources().getString(R.string.error_root));
            messageText.setGravity(Gravity.CENTER);
            messageText.setPadding(50, 50, 50, 50);
            messageText.setTextSize(17);

            builder.setView(messageText);
            builder.setIcon(R.drawable.ic_warning);
            builder.setTitle(getString(R.string.error));
            builder.setCancelable(false);
            // Finishing the activity and then starting the home intent leaves the app without
            // returning to the login screen.
            builder.setPositiveButton(getString(R.string.ok), (DialogInterface dialog, int which) -> {
                dialog.cancel();
                // FLAG_ACTIVITY_NEW_TASK lets the home intent start as its own task, apart from
                // the task being closed.
                getActivity().finish();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* * * * * * * * * * * * *  * * * * * * * * 
     * Metodos para inicio de rutinas         *
     * de peticiones servidor                 *
     * * *  * * * * * * * * * * * * * * * * * * */
    //Intent que permite realizar la comunicacion con otros activitys
    private void goToMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        // Finishing the login activity keeps the back button from returning to the form after
        // login.
        getActivity().finish();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, no practice selected), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin(String username, String password) {
        // Blocks a second request while one is running, for example from a double tap or from the
        // credential confirmation result arriving during a login.
        if (loginTask != null) {
            return;
        }
        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check for required fields and a selected practice.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (practiceButton.getText().toString().equalsIgnoreCase("Select a Practice")) {
            // Error animacion
            Utilities.playPulseAnimation(practiceButton);
            cancel = true;
            focusView = passwordField;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            //Guardar en el dispositivo nombre de usuario y contrasena
            //Encriptar nombre de usuario y contrasena
            if (publicKey != null) {
                prefs.edit().putString(AppConstants.getUserKey(), RsaCipher.encrypt(publicKey, username.trim())).apply();
                prefs.edit().putString(AppConstants.getPasswordKey(), RsaCipher.encrypt(publicKey, password.trim())).apply();
            }

            // The values sent to the server are encrypted separately with the server's public key
            // from AppConstants, so the device key is never used for transport.
            username = RsaCipher.encryptWithPublicKey(username.trim(), AppConstants.getPublicKey());
            password = RsaCipher.encryptWithPublicKey(password, AppConstants.getPublicKey());
            //Inicializar tarea asincrona

            loginTask = new LoginTask(username, password);
            loginTask.execute();
        }
    }

    /**
     * Fetches the practice list from the fixed text domain, not from the session domain, using the
     * saved email. On success the local practice table is replaced with the new rows; on network
     * failure the rows cached there earlier are read back instead. Either way the list is copied
     * into the practices field and the button is enabled on the main thread only if the list is
     * non-empty.
     */
    private void syncPractices() {
        String username = prefs.getString(AppConstants.getEmailKey(), "");
        RequestBody formBody = new FormBody.Builder()
            .add("correo", username)
            .add("uuid", application.getUuid())
            .add("accion", "practicas")
            .add("key", AppConstants.getKeyApp())
            .build();
        Request request = new Request.Builder()
            .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                + AppConstants.getPathHandlerText() + "contenido.php")
            .post(formBody)
            .build();

        api.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getActivity().getMainLooper());
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                ArrayList<Practice> practices = new ArrayList<>();
                // Columns are read by position 0, 1 and 2 as id, title and domain, matching the
                // column order used by the inserts in onResponse.
                Cursor cursor = mContentResolver.query(MDTextContract.PracticaEntry.CONTENT_URI,
                    null, null, null, null);
                while (cursor.moveToNext()) {
                    Practice practice = new Practice();
                    practice.setId_item(cursor.getInt(0));
                    practice.setTitulo(cursor.getString(1));
                    practice.setDominio(cursor.getString(2));
                    practices.add(practice);
                }
                cursor.close();
                RegisterFragment.this.practices = new ArrayList<>(practices);
                handler.post(() -> {
                    if (!RegisterFragment.this.practices.isEmpty()) {
                        practiceButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    ArrayList<Practice> practices = parsePractices(response.body().string());
                    // All cached rows are deleted before inserting, so the table mirrors the
                    // latest list; an empty list from parsePractices leaves the table empty.
                    mContentResolver.delete(MDTextContract.PracticaEntry.CONTENT_URI, null, null);
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    for (Practice practice : practices) {
                        operations.add(ContentProviderOperation
                            .newInsert(MDTextContract.PracticaEntry.CONTENT_URI)
                            .withValue("id_item", practice.getId_item())
                            .withValue("titulo", practice.getTitulo())
                            .withValue("dominio", practice.getDominio())
                            .build()
                        );
                    }
                    try {
                        // A failed batch is only logged, and the in-memory list below is still
                        // updated from the parsed response.
                        mContentResolver.applyBatch(MDTextContract.CONTENT_AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    // The field is assigned on the background thread before the post, so the
                    // main-thread check below sees the new list.
                    RegisterFragment.this.practices = new ArrayList<>(practices);
                    handler.post(() -> {
                        if (!RegisterFragment.this.practices.isEmpty()) {
                            practiceButton.setEnabled(true);
                        }
                    });
                } else {
                    // On a non-200 status the practices field and button stay as they were, so the
                    // picker may remain disabled.
                    response.close();
                }
            }
        });
    }

    /**
     * Never returns null: a JSON null body or any parse error gives an empty list, which
     * syncPractices relies on for its loop and isEmpty check.
     */
    private ArrayList<Practice> parsePractices(String body) {
        Type listType;
        ArrayList<Practice> practices;

        Gson gson = new GsonBuilder().create();
        try {
            listType = new TypeToken<List<Practice>>() {}.getType();
            practices = gson.fromJson(body, listType);
            if (practices == null) {
                practices = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            practices =  new ArrayList<>();
        }
        return practices;
    }

    /**
     * Builds parallel arrays of titles and domains from practices and shows them as a
     * single-choice list. Tapping an item sets the session domain and button text at once, and OK
     * then calls fetchCategories for that domain; Cancel only closes the dialog and keeps the
     * domain already set by any tap.
     */
    private void showPracticePicker() {
        Practice practice;
        String[] practiceNames = new String[practices.size()];
        final String[] domains = new String[practices.size()];
        int checkedItem = -1;

        for (int i = 0; i < practices.size(); i++) {
            practice = practices.get(i);
            practiceNames[i] = practice.getTitulo();
            domains[i] = practice.getDominio();
            // Practice domains are stored without the trailing slash that the session domain
            // carries, so one is appended before comparing. Example: "clinic.example" matches
            // "clinic.example/", and that row is pre-checked; if no row matches, checkedItem stays
            // -1 and nothing is checked.
            if ((practice.getDominio() + '/').equalsIgnoreCase(api.getDomain())) {
                checkedItem = i;
            }
        }

        Utilities.hideKeyboard(getActivity());

        TextView title = new TextView(getActivity());
        title.setText("Practices");
        title.setGravity(Gravity.CENTER);
        title.setPadding(50, 50, 50, 50);
        title.setTextSize(20);
        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
        title.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
            getActivity());

        alertDialogBuilder.setCustomTitle(title);
        alertDialogBuilder.setSingleChoiceItems(practiceNames, checkedItem, (dialog, which) -> {
            // The trailing slash is added here so request URLs can append the handler path
            // directly, and this same value is later saved as the domain key after a login.
            api.setDomain(domains[which] + '/');
            practiceButton.setText(practiceNames[which]);
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, id) -> fetchCategories());

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private class LoginTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Both values are already encrypted with the server public key by attemptLogin.
         */
        private final String username;
        private final String password;
        private ProgressDialog progressDialog;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // A token failure does not stop the login; the session id becomes empty and is sent as
            // the "device" field.
            try {
                String token = Utilities.getGcmToken(getActivity());
                api.setSessionId(token);
            } catch (Exception e) {
                e.printStackTrace();
                api.setSessionId("");
            }

            String[] result = new String[2];
            FormBody.Builder formBuilder = new FormBody.Builder()
                .add("usuario", username)
                .add("password", password)
                .add("name", AppConstants.getUserName())
                .add("model", AppConstants.getModel())
                .add("so", "Android")
                .add("system", AppConstants.getOsVersion())
                .add("device", api.getSessionId())
                .add("uuid", application.getUuid())
                .add("version", AppConstants.getAppVersion())
                .add("accion", "loginApps_")
                .add("key", AppConstants.getKeyApp());

            // The device public key is sent when no server key has been saved yet, or when a new
            // pair was made in initKeyStore, so the server gets the key that will encrypt later
            // values. Base64.DEFAULT breaks its output into lines, so the newlines are removed to
            // send one line of text.
            if ((prefs.getString(AppConstants.getKeySecretKey(), "").isEmpty() || authMode == 2)
                && publicKey != null) {
                try {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
                        AppConstants.getAliasKeyLogin(), null);
                    // This local name hides the publicKey field; both refer to the same key store
                    // entry.
                    String publicKey = new String(Base64.encode(entry.getCertificate().getPublicKey()
                        .getEncoded(), Base64.DEFAULT)).replaceAll("\n", "");
                    formBuilder.add("publicKey", publicKey);
                } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
                    e.printStackTrace();
                }
            }

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + api.getDomain() + AppConstants.getPathHandler()
                    + "login.php")
                .post(formBody)
                .build();

            try {
                // A synchronous call is used because this already runs on the AsyncTask background
                // thread.
                Response response = api.newCall(request).execute();
                result[0] = String.valueOf(response.code());
                result[1] = response.body().string();
            } catch (IOException e) {
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so
                // the unfilled result array is never parsed.
                loginTask.cancel(true);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            loginTask = null;
            progressDialog.dismiss();
            // Status 200 with an empty body is treated as rejected credentials: the saved password
            // and secret are cleared, so the device credential shortcut has nothing to reuse.
            int statusCode = Integer.parseInt(result[0]);
            if (statusCode == 200) {
                if (result[1].isEmpty()) {
                    prefs.edit().putString(AppConstants.getPasswordKey(), "").apply();
                    prefs.edit().putString(AppConstants.getSecretKey(), "").apply();
                    Utilities.buildAlertDialog(getActivity(), R.string.error_login, "Warning", R.drawable.ic_warning).show();
                } else {
                    // The server's key value is saved only when non-empty, so a later login can
                    // skip sending the device public key; the secret is saved only when the device
                    // key pair exists.
                    User user = new Gson().fromJson(result[1], User.class);
                    api.setToken(user.getToken());
                    api.setTokenText(user.getTokenText());
                    application.setUser(user);
                    application.setPublicKey(user.getPublicKey());
                    if (!user.getClave().isEmpty()) {
                        prefs.edit().putString(AppConstants.getKeySecretKey(), user.getClave()).apply();
                    }

                    if (publicKey != null) {
                        prefs.edit().putString(AppConstants.getSecretKey(),
                            RsaCipher.encrypt(publicKey, user.getSecreto())).apply();
                    }

                    // Mostrar alerta para cuando las password hayan expirado
                    if (user.getExpira().equalsIgnoreCase(expiredFlagValue)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView messageText = new TextView(getActivity());
                        messageText.setText(getString(R.string.error_expired_password));
                        messageText.setGravity(Gravity.CENTER);
                        messageText.setPadding(50, 50, 50, 50);
                        messageText.setTextSize(18);

                        builder.setView(messageText);
                        builder.setIcon(R.drawable.ic_warning);
                        builder.setTitle("Warning");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", (DialogInterface dialog, int which) -> {
                            dialog.cancel();
                            Handler handler = new Handler(getActivity().getMainLooper());
                            handler.post(() -> {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.there_come, R.animator.there_gone);
                                transaction.replace(R.id.fragment_container_login, new ChangePasswordFragment());
                                transaction.commit();
                            });
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (Integer.parseInt(user.getNuevo()) == resetFlagValue) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView messageText = new TextView(getActivity());
                        messageText.setText(getString(R.string.error_reset_password));
                        messageText.setGravity(Gravity.CENTER);
                        messageText.setPadding(50, 50, 50, 50);
                        messageText.setTextSize(18);

                        builder.setView(messageText);
                        builder.setIcon(R.drawable.ic_warning);
                        builder.setTitle("Warning");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", (DialogInterface dialog, int which) -> {
                            dialog.cancel();
                            Handler handler = new Handler(getActivity().getMainLooper());
                            handler.post(() -> {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.there_come, R.animator.there_gone);
                                transaction.replace(R.id.fragment_container_login, new ChangePasswordFragment());
                                transaction.commit();
                            });
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // The domain and practice name are saved only on a full login, and
                        // onViewCreated restores them on the next start to preselect the practice
                        // and fetch its categories.
                        prefs.edit().putString(AppConstants.getDomainKey(), api.getDomain()).apply();
                        prefs.edit().putString(AppConstants.getPracticeKey(),
                            practiceButton.getText().toString()).apply();
                        goToMainActivity();
                    }
                }
            } else {
                api.showError(getActivity(), statusCode);
            }
        }

        @Override
        protected void onCancelled() {
            // Also reached through the IOException path. Code 0 is passed to showError, the same
            // code fetchCategories uses for a network failure.
            loginTask = null;
            // The spinner from onPreExecute is closed here as well, since onPostExecute does not
            // run after a cancel.
            progressDialog.dismiss();
            api.showError(getActivity(), 0);
        }
    }
}
