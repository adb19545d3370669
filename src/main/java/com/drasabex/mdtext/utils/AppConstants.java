/*
 * Holds app-wide settings in one static class. Server path, domain and key strings are read from
 * string resources once, when the class loads. Device details come from android.os.Build, and the
 * rest are fixed literals returned by static getters. Callers build request URLs by joining
 * getHttpsPrefix, getDomainText, getPathHandlerText and a script name, as the adapters here do.
 */
package com.drasabex.mdtext.utils;

import android.os.Build;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;

public class AppConstants {

    /**
     * Static initializers run on first use of this class, so MDTextApplication.getInstance() must
     * already return the running application by then. Each resource string is then fixed for the
     * life of the process.
     */
    private static final String pathImagesUser = MDTextApplication.getInstance().getString(R.string.pathImagesUser);
    private static final String pathHandler = MDTextApplication.getInstance().getString(R.string.pathHandler);
    private static final String pathHandlerText = MDTextApplication.getInstance().getString(R.string.pathHandlerText);
    private static final String domainText = MDTextApplication.getInstance().getString(R.string.domainText);
    private static final String keyApp = MDTextApplication.getInstance().getString(R.string.keyApp);
    private static final String aliasKeyLogin =  MDTextApplication.getInstance().getString(R.string.aliasKeyLogin);
    /**
     * These Build fields are read once, at class load, and kept for the life of the process.
     */
    private static final String NAME = Build.USER;
    private static final String MODEL = Build.MODEL;
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final long[] vibrationPattern = new long[]{1000,500,1000,500,1000};

    /**
     * Hands out the one shared array, not a copy, so a caller that writes into it changes the
     * pattern for every later caller.
     */
    public static long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public static String getPathImagesUser() {
        return pathImagesUser;
    }

    public static String getPathHandler() {
        return pathHandler;
    }

    public static String getDomainText() {
        return domainText;
    }

    public static String getPathHandlerText() {
        return pathHandlerText;
    }

    public static String getKeyApp() {
        return keyApp;
    }

    public static String getUserName() {
        return NAME;
    }

    public static String getModel() {
        return MODEL;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getAliasKeyLogin() {
        return aliasKeyLogin;
    }

    public static String getNotificationTag() {
        return "NOTIFICATION";
    }

    public static String getTempPicturesFolder() {
        return "temp_pictures";
    }

    public static String getHttpsPrefix() {
        return "https://";
    }

    /**
     * Returns one PEM-formatted string: the BEGIN and END marker lines with a newline after every
     * line except the last.
     */
    public static String getPublicKey() {
        return "-----BEGIN PUBLIC KEY-----\n" +
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEChqe80lJLTTkJD3X3Lyd7Fj+\n" +
                "zuOhDZkjuLNPog3YR20e5JcrdqI9IFzNbACY/GQVhbnbvBqYgyql8DfPCGXpn0+X\n" +
                "NSxELIUw9Vh32QuhGNr3/TBpechrVeVpFPLwyaYNEk1CawgHCeQqf5uaqiaoBDOT\n" +
                "qeox88Lc1ld7MsfggQIDAQAB\n" +
                "-----END PUBLIC KEY-----";
    }

    /**
     * The getters from here on return string literals, so unlike the resource-backed fields they
     * need no application context.
     */
    public static String getPreferencesName() {
        return "PreferencesMDText";
    }

    public static String getUserKey() {
        return "user";
    }

    public static String getPasswordKey() {
        return "password";
    }

    public static String getSecretKey() {
        return "secret";
    }

    public static String getEmailKey() {
        return "email";
    }

    public static String getAcceptKey() {
        return "accept";
    }

    public static String getPracticeKey() {
        return "practice";
    }

    public static String getDomainKey() {
        return "domain";
    }

    public static String getChatTextSizeKey() {
        return "chatTextSize";
    }

    public static String getKeySecretKey() {
        return "keySecret";
    }

    public static String getAppVersion() {
        return "2.0.8";
    }
}
