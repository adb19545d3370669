package com.drasabex.mdtext;

import android.app.Application;
import android.content.SharedPreferences;

import com.drasabex.mdtext.models.login.User;
import com.drasabex.mdtext.models.whiteboard.Category;
import com.drasabex.mdtext.utils.AppConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Application class: holds what the signed-in session shares between screens (the practice's
 * categories, the user and the server's public key) and sets up the image loader.
 */
public class MDTextApplication extends Application {
    private static MDTextApplication instance;

    private ArrayList<Category> categories;
    private User user;
    private String publicKey;

    public static MDTextApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Rows are reused: a row's old image goes before its own loads, and stays gone if that fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
    }

    /**
     * Made on first use and kept in the preferences, so it stays the same for this install.
     */
    public String getUuid() {
        SharedPreferences prefs = getSharedPreferences(AppConstants.getPreferencesName(), MODE_PRIVATE);
        String uuid = prefs.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    /**
     * Not getUser(): the platform's Context already has a getUser() of its own.
     */
    public User getSignedInUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
