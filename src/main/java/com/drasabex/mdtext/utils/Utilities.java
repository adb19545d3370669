/*
 * Static helpers used across the screens: dialogs, the soft keyboard, a pulse animation, the push
 * token, going back to login, bitmap shaping and temp picture files. None keeps state of its own.
 * logout works through SessionManager and MDTextApplication, then goToLogin. The file helpers
 * share the temp pictures folder named by AppConstants, which createExternalTempFile fills and
 * clearExternalFiles empties.
 */
package com.drasabex.mdtext.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.login.LoginActivity;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the screens.
 */
public class Utilities {

    /**
     * Returns the builder rather than a dialog, so callers can add more buttons or listeners
     * before show(); the OK button has no listener and only closes the dialog.
     */
    public static AlertDialog.Builder buildAlertDialog(Activity activity, int messageId, String title,
                                                       int iconId) {
        return new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setTitle(title)
                .setIcon(iconId)
                .setPositiveButton(R.string.ok, null);
    }

    public static void hideKeyboard(Activity activity) {
        // With nothing focused, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus()
                : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus comes first because showSoftInput opens the keyboard for the focused view.
        view.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Grows the view a little and back, to point the user at it.
     */
    public static void playPulseAnimation(View view) {
        // Scales from 1 to 1.1 about the view's centre, with the pivot at 0.5 of its own size on
        // both axes.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(150);
        // One reversed repeat plays the grow back down, so the pulse lasts 2 × 150 = 300 ms and
        // ends at normal size.
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }

    /**
     * The push token of this install, sent to the server as the device at sign-in.
     */
    public static String getGcmToken(Context context) throws IOException {
        // Asks the Instance ID service for a token for the sender id in R.string.gcmSenderId with
        // scope "GCM"; an IOException from the service goes to the caller.
        return InstanceID.getInstance(context).getToken(context.getString(R.string.gcmSenderId), "GCM");
    }

    /**
     * Opens the login screen as a new task, so Back cannot return to a signed-in screen.
     */
    public static void goToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Clears the session and goes back to the login screen. Safe to call from any thread.
     */
    public static void logout(final Activity activity) {
        // Both tokens and the user are cleared inside the same UI-thread task that then starts the
        // login screen, so login opens only after the session is empty.
        activity.runOnUiThread(() -> {
            SessionManager session = SessionManager.getInstance();
            session.setToken(null);
            session.setTokenText(null);
            MDTextApplication.getInstance().setUser(null);
            goToLogin(activity);
        });
    }

    public static Bitmap toRoundedCorners(Bitmap bitmap, int radius) {
        // ARGB_8888 keeps an alpha channel, so pixels outside the rounded rectangle stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source's own pixels wherever the shape is drawn; the rectangle
        // matches the bitmap's size, so CLAMP never has to stretch edge pixels.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                radius, radius, paint);
        return output;
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // The radius is half the shorter side: 100×100 gives radius 50 and a circle, but 200×100
        // also gives radius 50 and a pill shape.
        return toRoundedCorners(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
    }

    /**
     * A new file name in the temp pictures folder of the app's external files.
     */
    public static File createExternalTempFile(String prefix, String suffix, Context context) {
        File folder = context.getExternalFilesDir(AppConstants.getTempPicturesFolder());
        // mkdirs returns false when the folder already exists, and its result is not needed.
        folder.mkdirs();
        // System.nanoTime keeps names apart between calls, and the suffix is appended as given, so
        // it carries its own dot: ("IMG", ".jpg") gives IMG_<nanos>.jpg.
        return new File(folder, prefix + "_" + System.nanoTime() + suffix);
    }

    public static void copyStreamToFile(InputStream input, File file) {
        // Both streams are closed at the end, including the caller's input; an IOException is
        // printed and not passed on.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the image as a JPEG of at most 1024 pixels a side.
     */
    public static void compressImageFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that BitmapFactory cannot decode is left as it is.
        if (bitmap == null) {
            return;
        }
        // Only shrinks: 3000×2000 gives scale min(1, 1024/3000) ≈ 0.3413 and so 1024×683, while
        // 800×600 keeps scale 1.
        float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // Even at scale 1 the bitmap is written out again, so each decodable file becomes a JPEG
        // at quality 70 under its old path.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file in the temp pictures folder.
     */
    public static void clearExternalFiles(Context context) {
        File[] files = context.getExternalFilesDir(AppConstants.getTempPicturesFolder()).listFiles();
        // listFiles returns null when the folder is missing or unreadable.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static String unescapeHtml(String text) {
        // Turns entities and tags into plain text: "a &amp; b" becomes "a & b", and "<b>x</b>"
        // becomes "x".
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
