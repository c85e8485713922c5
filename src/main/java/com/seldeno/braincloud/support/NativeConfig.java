/*
 * Parses an INI-style text config into sections of key/value pairs, rebuilds each app's scrambled
 * id and key pieces, and gives the caller a map from app id to a function that hashes supplied
 * bytes together with that app's key. The stream overload of useApps does all parsing. The file
 * and default-location overloads only find and open a stream, and the useConfig overloads wrap the
 * callback to pick out the default app. App entries keep only the still-scrambled pieces, so every
 * call of a returned function redoes the unscrambling and wipes the intermediate buffers. The
 * callback runs synchronously before the loader returns true, and on a load failure it is not
 * called.
 */
package com.seldeno.braincloud.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Config loader for brainCloud. Reads a lightweight INI-style config file and
 * hands back the stored credentials — a secret function per app, the server URL
 * and the app version — to the given callback.
 * <p>
 * The {@code app_id} values and the per-app key pieces are stored scrambled
 * inside the file; the server URL and the app version are plain text. Each
 * app's function unscrambles its key pieces on every call and returns the MD5
 * hex of the given bytes followed by the key.
 * <p>
 * Without a file name, the {@value #DEFAULT_NAME} resource is looked up through
 * the context classloader, then through this class's classloader, and finally
 * in the current working directory. For a config elsewhere, use
 * {@link #useApps(String, AppsCallback)} / {@link #useApps(InputStream, AppsCallback)}
 * or the matching {@code useConfig} overloads.
 * <p>
 * {@link AppsCallback#use} receives a map of every app (appId to secret
 * function); {@link Callback#use} receives only the default app's function.
 */
public final class NativeConfig {

    /**
     * Callback receiving the default app's props.
     */
    public interface Callback {
        /**
         * @param defaultAppId default app's id
         * @param defaultApp   default app's secret function
         * @param serverUrl    server url (plain text in the file)
         * @param appVersion   app version (plain text in the file)
         */
        void use(String defaultAppId, Function<byte[], String> defaultApp, String serverUrl, String appVersion);
    }

    /**
     * Callback receiving every app (each (appId, secret function) entry) plus the
     * default appId, the server URL and the app version.
     */
    public interface AppsCallback {
        /** @param defaultAppId default app's id
         *  @param apps         map of (appId, secret function) entries
         *  @param serverUrl    server url (plain text in the file)
         *  @param appVersion   app version (plain text in the file)
         */
        void use(String defaultAppId, Map<String, Function<byte[], String>> apps, String serverUrl, String appVersion);
    }

    /**
     * entry for one app
     */
    static final class AppEntry {
        /**
         * Id already unscrambled and decoded as UTF-8 by loadApp.
         */
        final String appId;
        /**
         * Key pieces stay scrambled here; they are only unscrambled inside deriveSecret, once per
         * call.
         */
        final KeyMaterial keys;

        AppEntry(String appId, KeyMaterial keys) {
            this.appId = appId;
            this.keys = keys;
        }
    }

    /** Default config file name looked up by the no-argument loaders (classpath, then working dir). */
    public static final String DEFAULT_NAME = "braincloud.cfg";

    /**
     * No instances; every entry point is static.
     */
    private NativeConfig() {
    }

    /**
     * Loads the default config and passes the default app to the callback.
     *
     * @param callback receives default appId, secret function, server URL and app version
     * @return {@code true} on success
     */
    public static boolean useConfig(final Callback callback) {
        // The default app is always put into the map first, so looking it up by its own id never
        // returns null when the callback runs.
        return useApps((defaultAppId, apps, serverUrl, appVersion) -> callback.use(defaultAppId, apps.get(defaultAppId), serverUrl, appVersion));
    }

    /**
     * Loads the named config and passes the default app to the callback.
     *
     * @param fileName config file to read
     * @param callback receives default appId, secret function, server URL and app version
     * @return {@code true} on success
     */
    public static boolean useConfig(final String fileName, final Callback callback) {
        // Returns false without calling the callback when the file is missing, is a directory or
        // cannot be opened.
        return useApps(fileName, (defaultAppId, apps, serverUrl, appVersion) -> callback.use(defaultAppId, apps.get(defaultAppId), serverUrl, appVersion));
    }

    /**
     * Reads a config stream and passes the default app to the callback.
     *
     * @param in       config stream
     * @param callback receives default appId, secret function, server URL and app version
     * @return {@code true} on success
     */
    public static boolean useConfig(final InputStream in, final Callback callback) {
        // The delegate closes the stream whether reading succeeds or fails.
        return useApps(in, (defaultAppId, apps, serverUrl, appVersion) -> callback.use(defaultAppId, apps.get(defaultAppId), serverUrl, appVersion));
    }

    /**
     * Loads every app from the default config file and passes them (plus the server URL / version) to the callback.
     * Looks for the {@value #DEFAULT_NAME} classpath resource first, then for the file in the working directory.
     *
     * @param callback receives the apps
     * @return {@code true} on success
     */
    public static boolean useApps(AppsCallback callback) {
        // The context classloader may be null in some threads; openResource treats that as a miss.
        InputStream in = openResource(Thread.currentThread().getContextClassLoader());
        if (in == null) {
            in = openResource(NativeConfig.class.getClassLoader());
        }
        // A found resource is used even if it then fails to parse; the working-directory file is
        // only tried when neither classloader has the resource.
        if (in != null) {
            return useApps(in, callback);
        }

        // Resolved against the user.dir system property, so the result depends on the working
        // directory when this runs.
        return useApps(new File(System.getProperty("user.dir"), DEFAULT_NAME).getPath(), callback);
    }

    /**
     * Loads every app from the named file and passes them to the callback.
     *
     * @param fileName config file to read
     * @param callback receives the apps
     * @return {@code true} on success
     */
    public static boolean useApps(String fileName, AppsCallback callback) {
        File file = new File(fileName);
        // Missing paths and directories fail here, before any stream is opened.
        if (!file.isFile()) {
            return false;
        }

        // FileInputStream throws FileNotFoundException, an IOException, if the file still cannot
        // be opened after the check, for example when it is unreadable.
        try {
            return useApps(new FileInputStream(file), callback);
        } catch (IOException x) {
            return false;
        }
    }

    /**
     * Reads a config to build the app entries and extracts the server URL and app version.
     *
     * @param in       config text stream (closed afterwards)
     * @param callback receives the apps
     * @return {@code true} on success
     */
    public static boolean useApps(final InputStream in, final AppsCallback callback) {
        final ConfigSections sections;
        try {
            // The inner try makes sure the stream is closed, and the outer one turns read or close
            // failures into a false result.
            try {
                sections = new ConfigSections();
                //read the config stream and re-pack it into ConfigSections
                String current = "";
                // Key/value lines that come before any section header are stored under the initial
                // section name held in current.
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank lines and lines starting with # or ; are comments and are skipped.
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                    // A header such as [config] switches the section for all following lines, with
                    // spaces around the name trimmed.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        current = line.substring(1, line.length() - 1).trim();
                        continue;
                    }
                    int eq = line.indexOf('=');
                    // Lines without '=' (index -1) or starting with '=' (empty key) are dropped
                    // silently.
                    if (eq <= 0) continue;
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    // Repeated headers merge into one section and a repeated key keeps its last
                    // value; LinkedHashMap keeps insertion order.
                    sections.sections.computeIfAbsent(current, k -> new LinkedHashMap<>()).put(key, value);
                }
            } finally {
                in.close();
            }
        } catch (IOException x) {
            return false;
        }

        //default app from the [credentials] section
        final AppEntry defaultApp = loadApp(sections, "credentials");
        // Without a complete credentials section the load fails and the callback is never called.
        if (defaultApp == null) return false;

        // Insertion order is the default app first, then indexed apps in index order.
        final Map<String, Function<byte[], String>> apps = new LinkedHashMap<>();
        // the default app's secret function goes first
        apps.put(defaultApp.appId, (appId) -> deriveSecret(defaultApp.keys, appId));

        //scan sections for indices 1, 2, 3, ... until one has no app_id
        List<AppEntry> entries = new ArrayList<>();
        // Scanning stops at the first index whose section has no app_id, so sections 1, 2 and 4
        // load only 1 and 2. A section with an app_id but bad pieces is skipped without stopping
        // the scan.
        for (int i = 1; sections.value(ConfigUtil.sectionName(i), "app_id", null) != null; i++) {
            AppEntry entry = loadApp(sections, ConfigUtil.sectionName(i));
            if (entry != null) {
                entries.add(entry);
            }
        }

        // Add the remaining apps not already in the map
        for (AppEntry entry : entries) {
            // An id already present keeps its earlier function, so the credentials app wins over
            // an indexed duplicate and a lower index wins over a higher one.
            if (!apps.containsKey(entry.appId)) {
                // Each lambda captures its own entry, because the enhanced-for variable is a new
                // effectively final binding on every iteration.
                apps.put(entry.appId, (appId) -> deriveSecret(entry.keys, appId));
            }
        }
        // Missing config keys fall back to built-in defaults instead of failing the load.
        String serverUrl = sections.value("config", "server_url", "https://api.braincloudservers.com/dispatcherv2");
        String appVersion = sections.value("config", "app_version", "1.0.0");
        // Exceptions thrown by the callback propagate to the caller rather than producing false.
        callback.use(defaultApp.appId, apps, serverUrl, appVersion);
        return true;
    }

    /**
     * Reads one app from the given section of the config.
     *
     * @param sections   parsed config
     * @param section    ini section holding the app
     * @return app, or null if the section is missing or malformed
     */
    private static AppEntry loadApp(ConfigSections sections, String section) {
        // getting app id
        byte[][] appId = ConfigUtil.parseBlob(sections.value(section, "app_id", null));
        // Returns null when the app_id value is absent or its parse result is null.
        if (appId == null) return null;

        // Exactly 32 named pieces are required; each parsed blob gives two arrays, which are kept
        // apart in first and second.
        final byte[][] first = new byte[32][];
        final byte[][] second = new byte[32][];
        // -1 means no length has been seen yet, so the first piece sets the length that every
        // later part[0] must match. For example, lengths 4, 4, 3 fail at the third piece. Only
        // part[0] lengths are compared.
        int pieceLength = -1;
        for (int i = 0; i < 32; i++) {
            // Piece names are taken from ConfigUtil.NAMES by position, so that array's order fixes
            // the order of pieces passed to combine later.
            byte[][] part = ConfigUtil.parseBlob(sections.value(section, ConfigUtil.NAMES[i], null));
            if (part == null || (pieceLength >= 0 && part[0].length != pieceLength)) return null;
            pieceLength = part[0].length;
            first[i] = part[0];
            second[i] = part[1];
        }

        // The id is unscrambled only once, here; its plain bytes are wiped right after being
        // turned into a String.
        byte[] unscrambledId = KeyScrambler.unscramble(appId[0], appId[1], true);
        String id = new String(unscrambledId, StandardCharsets.UTF_8);
        KeyScrambler.wipe(unscrambledId);
        return new AppEntry(id, KeyMaterial.of(first, second));
    }

    /**
     * Opens the default config from a classloader's resources.
     *
     * @param loader classloader to search (may be null)
     * @return open stream, or null if not found
     */
    private static InputStream openResource(ClassLoader loader) {
        // Thread.getContextClassLoader can return null, so a null loader counts as not found.
        if (loader == null) {
            return null;
        }

        // Returns null when the resource is absent; the caller then owns the stream and closes it.
        return loader.getResourceAsStream(DEFAULT_NAME);
    }

    /**
     * Derives the secret hash for one app: unscrambles each piece, combines
     * them using {@link KeyScrambler#TABLE}, unmixes the result, then MD5s the
     * given bytes and the secret into a hex string.
     *
     * @param material app's fragments
     * @param appId    bytes hashed ahead of the secret
     * @return hex secret hash
     */
    private static String deriveSecret(KeyMaterial material, byte[] appId) {
        // unscramble each piece
        byte[][] parts = new byte[32][];
        // Every call unscrambles all 32 pieces again from the stored material instead of caching a
        // plain key.
        for (int i = 0; i < 32; i++) {
            parts[i] = KeyScrambler.unscramble(material.first[i], material.second[i], false);
        }

        // combine the pieces
        byte[] reconstructed = KeyScrambler.combine(parts, KeyScrambler.TABLE);
        // Pieces are wiped as soon as combine has produced its result, before the unmix step.
        for (byte[] part : parts) {
            KeyScrambler.wipe(part);
        }

        // reconstructed is wiped right after unmix, leaving secret as the only plain copy, which
        // md5Hex wipes.
        byte[] secret = KeyScrambler.unmix(reconstructed);
        KeyScrambler.wipe(reconstructed);
        // The argument order is secret first, but md5Hex hashes appId before the secret.
        return md5Hex(secret, appId);
    }

    /**
     * Returns the MD5 hash hex string of the appId, followed by the secret and wipes the secret afterwards.
     *
     * @param secret secret (wiped before returning)
     * @param appId  bytes hashed first
     * @return hex of MD5(appId + secret)
     */
    private static String md5Hex(byte[] secret, byte[] appId) {
        try {
            // MD5 is required on every Java platform, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The hash input is appId followed directly by secret, with no separator between
            // them.
            digest.update(appId);
            digest.update(secret);
            byte[] hash = digest.digest();

            // Two hex characters per byte, so a 16-byte MD5 digest becomes a 32-character
            // lowercase string.
            char[] out = new char[hash.length << 1];
            char[] table = "0123456789abcdef".toCharArray();
            for (int i = 0; i < hash.length; i++) {
                // Masking after the shift removes sign extension. Byte 0xAB (-85) >> 4 is -6, and
                // -6 & 0xF gives 0xA, so 'a'; the low nibble 0xB gives 'b'.
                out[i << 1] = table[(hash[i] >> 4) & 0xF];
                out[(i << 1) + 1] = table[hash[i] & 0xF];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException x) {
            // Wrapped as unchecked so callers of the secret function need not handle it.
            throw new IllegalStateException(x);
        } finally {
            // Runs on success and on failure, so the secret is wiped even when hashing throws.
            KeyScrambler.wipe(secret);
        }
    }
}
