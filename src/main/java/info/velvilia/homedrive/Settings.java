/*
 * Keeps the app's settings JSON as AES-GCM ciphertext in the no-backup files directory, using an
 * Android Keystore key under the alias "homedrive". save encrypts with a fresh IV and writes
 * "base64(iv):base64(ciphertext)" to a temporary file, then moves it over the settings file. load
 * reverses that format and fills in a default garage label. Both call key(), which creates the key
 * the first time either one runs.
 */
package info.velvilia.homedrive;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Reads and stores the opaque settings blob with a Keystore AES-GCM key. */
final class Settings {

    /**
     * The key is generated inside AndroidKeyStore and only a handle to it is returned. Its GCM
     * mode and lack of padding must match the "AES/GCM/NoPadding" transformation used by load and
     * save.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("homedrive")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("homedrive",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("homedrive", null);
    }

    static JSONObject load(Context context) throws Exception {
        File file = new File(context.getNoBackupFilesDir(), "settings");
        // A missing file yields an empty settings object rather than an error.
        if (!file.exists()) {
            return new JSONObject();
        }
        // Splitting on ":" works because Base64 output never contains a colon. parts[0] is the IV,
        // and parts[1] is the ciphertext with its authentication tag appended.
        String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when encrypting. A changed file or a
        // different key makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        JSONObject settings = new JSONObject(new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        // Replace a missing or legacy garage label with the current default.
        String garageName = settings.optString("garageName");
        // The default label is set only in the returned object and reaches the file only on a
        // later save.
        if (garageName.isEmpty() || garageName.equals("\u00c5bn garage")
                || garageName.equals("Garage \u00b7 status")) {
            settings.put("garageName", "Garage \u00b7 impuls");
        }
        return settings;
    }

    static void save(Context context, JSONObject settings) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed here, so the cipher generates one. getIV reads it back so it can be
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(settings.toString().getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // The full text is written to settings.tmp first and then moved over settings, so the
        // settings file is replaced in one step rather than rewritten in place.
        File temporary = new File(context.getNoBackupFilesDir(), "settings.tmp");
        Files.write(temporary.toPath(), encoded.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), new File(context.getNoBackupFilesDir(), "settings").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

}
