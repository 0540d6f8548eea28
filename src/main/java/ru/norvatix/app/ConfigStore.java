package ru.norvatix.app;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The VPN servers, and encrypted files for the config and the session. Files are AES-GCM
 * (a 12-byte IV, then the ciphertext) under a random key kept beside them in the app's no-backup
 * folder, and are written atomically.
 */
final class ConfigStore {
    private ConfigStore() {}

    static String host(String country) {
        if (!"nl".equals(country)) throw new IllegalArgumentException("Неизвестный сервер");
        return "nl.vpn.service.example";
    }

    static String label(String country) {
        return "nl".equals(country) ? "Нидерланды" : country;
    }

    private static synchronized SecretKeySpec key(File dir) throws Exception {
        File file = new File(dir, "config.key");
        AtomicFile atomic = new AtomicFile(file);
        if (!file.exists()) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            write(atomic, fresh);
        }
        return new SecretKeySpec(atomic.readFully(), "AES");
    }

    private static void write(AtomicFile file, byte[] data) throws Exception {
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }

    static void saveProtected(File file, String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(file.getParentFile()), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        write(new AtomicFile(file), data);
    }

    static String loadProtected(File file) throws Exception {
        byte[] data = new AtomicFile(file).readFully();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(file.getParentFile()),
                new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
