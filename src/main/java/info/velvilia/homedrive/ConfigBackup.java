/*
 * Exports and imports settings as a versioned JSON backup, with the same validation on both sides.
 * read loads a stream under a 1 MiB cap and strictly decodes UTF-8, decode checks the envelope,
 * and validate rebuilds a fresh settings object from whitelisted string fields plus the device
 * list; encode runs validate before wrapping, so an invalid configuration cannot be exported.
 */
package info.velvilia.homedrive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

final class ConfigBackup {
    static final int LIMIT = 1024 * 1024;

    /**
     * Each of the five fields must be absent or a string; absent becomes empty, and text over
     * 16384 characters or containing a line break is rejected. Keys outside this list are not
     * copied.
     */
    static JSONObject validate(JSONObject source) throws Exception {
        JSONObject settings = new JSONObject();
        for (String key : new String[] {"url", "clientId", "clientSecret", "haToken", "downloadUrl"}) {
            Object value = source.opt(key);
            if (value != null && !(value instanceof String)) {
                throw new IllegalArgumentException("Forkert datatype i opsætningen.");
            }
            String text = value == null ? "" : (String) value;
            if (text.length() > 16 * 1024 || text.contains("\r") || text.contains("\n")) {
                throw new IllegalArgumentException("Ugyldigt felt i opsætningen.");
            }
            settings.put(key, text);
        }
        for (String key : new String[] {"url", "downloadUrl"}) {
            if (!settings.getString(key).isEmpty()) {
                try {
                    if (key.equals("url")) {
                        HaClient.validateUrl(settings.getString(key));
                    } else {
                        URI uri = URI.create(settings.getString(key));
                        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                                || uri.getUserInfo() != null) {
                            throw new IllegalArgumentException();
                        }
                    }
                } catch (Exception ignored) {
                    // Every URL failure, including URI syntax errors, is reported with one
                    // backup-specific message.
                    throw new IllegalArgumentException("Backup indeholder en ugyldig HTTPS-adresse.");
                }
            }
        }
        // A backup needs either the devices array or one of the legacy garage/light keys;
        // Devices.read then validates each device and write stores them as a devices array.
        if (!source.has("devices") && !source.has("garage") && !source.has("light")) {
            throw new IllegalArgumentException("Enhedslisten mangler i backupfilen.");
        }
        Devices.write(settings, Devices.read(source));
        return settings;
    }

    static String encode(JSONObject settings) throws Exception {
        return new JSONObject()
                .put("app", "HomeDrive")
                .put("backupVersion", 1)
                .put("settings", validate(settings))
                .toString(2);
    }

    /**
     * Size is checked in UTF-8 bytes, a leading BOM is dropped, and the text must hold exactly one
     * JSON object with nothing after it (nextClean returns 0 at end of input). backupVersion must
     * be an Integer equal to 1, so 1.0 or "1" fails; any failure becomes the same generic message.
     */
    static JSONObject decode(String text) throws Exception {
        try {
            if (text.getBytes(StandardCharsets.UTF_8).length > LIMIT) {
                throw new IllegalArgumentException();
            }
            JSONTokener tokener = new JSONTokener(text.startsWith("\uFEFF")
                    ? text.substring(1) : text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                throw new IllegalArgumentException();
            }
            JSONObject root = (JSONObject) value;
            if (!"HomeDrive".equals(root.optString("app"))
                    || !(root.opt("backupVersion") instanceof Integer)
                    || root.getInt("backupVersion") != 1) {
                throw new IllegalArgumentException();
            }
            return validate(root.getJSONObject("settings"));
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Filen er ikke en gyldig HomeDrive JSON-backup (version 1).");
        }
    }

    /**
     * The size check runs before each chunk is appended, so reading stops as soon as the total
     * would pass LIMIT rather than after the whole stream is buffered. Malformed UTF-8 makes the
     * decoder throw instead of substituting characters.
     */
    static JSONObject read(InputStream input) throws Exception {
        if (input == null) throw new IOException("Filen kunne ikke åbnes.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > LIMIT) {
                throw new IOException("Backupfilen er for stor (maks. 1 MB).");
            }
            output.write(buffer, 0, read);
        }
        CharBuffer text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()));
        return decode(text.toString());
    }
}
