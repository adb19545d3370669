package com.drasabex.mdtext.auth;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.drasabex.mdtext.utils.AppConstants;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding. Texts are UTF-8, cipher texts Base64. Public keys given as text are
 * X.509 in Base64, with or without PEM marker lines.
 */
public class RsaCipher {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Creates the device key pair under AppConstants.getAliasKeyLogin() in the Android keystore.
     */
    public static boolean createKeyPair(Context context) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(AppConstants.getAliasKeyLogin(),
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String encrypt(PublicKey key, String text) {
        return run(Cipher.ENCRYPT_MODE, key, text);
    }

    public static String decrypt(PrivateKey key, String text) {
        return run(Cipher.DECRYPT_MODE, key, text);
    }

    /**
     * Encrypts for the server, whose public key is given as text.
     */
    public static String encryptWithPublicKey(String text, String key) {
        return run(Cipher.ENCRYPT_MODE, readPublicKey(key), text);
    }

    /**
     * Reads a text that the server encrypted with its private key.
     */
    public static String decryptWithPublicKey(String text, String key) {
        return run(Cipher.DECRYPT_MODE, readPublicKey(key), text);
    }

    private static PublicKey readPublicKey(String key) {
        try {
            String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when it cannot: no key, a wrong key or a text that is not Base64.
     */
    private static String run(int mode, Key key, String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
