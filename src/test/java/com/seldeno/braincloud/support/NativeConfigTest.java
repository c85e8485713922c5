/*
 * Tests NativeConfig through its public loaders, on the braincloud.cfg test resource and on
 * variants of its text built here.
 */
package com.seldeno.braincloud.support;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test drives NativeConfig only through its static useApps and useConfig loaders and checks
 * results against the plain keys in KEYS.
 */
class NativeConfigTest {

    /** Plain ids and keys of the fixture's apps, as noted at its top. */
    private static final Map<String, String> KEYS = Map.of(
            "10001", "fixture-default-key",
            "10002", "fixture-second-key-longer-than-thirty-two-bytes",
            "10003", "third-key");

    /** What an AppsCallback was handed. */
    private record Loaded(String defaultAppId, Map<String, Function<byte[], String>> apps, String serverUrl, String appVersion) {
    }

    /**
     * Reads the resource named NativeConfig.DEFAULT_NAME from the test class path as UTF-8 text,
     * so each test can edit a copy of it with plain string replacement.
     */
    private static String fixture() throws IOException {
        try (InputStream in = NativeConfigTest.class.getClassLoader().getResourceAsStream(NativeConfig.DEFAULT_NAME)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Encodes the edited text as UTF-8 and hands it to the stream overload, so text-based tests
     * share its callback-count check.
     */
    private static Loaded load(String text) {
        return load(new ByteArrayInputStream(text.getBytes(UTF_8)));
    }

    /** Loads the stream; null when the load fails, which must also skip the callback. */
    private static Loaded load(InputStream in) {
        // The callback appends to a list, so the count shows whether the loader called it: exactly
        // once when it returns true, never when it returns false.
        List<Loaded> got = new ArrayList<>();
        boolean ok = NativeConfig.useApps(in, (id, apps, url, version) -> got.add(new Loaded(id, apps, url, version)));
        assertEquals(ok ? 1 : 0, got.size());
        return ok ? got.get(0) : null;
    }

    /** The expected hash: MD5 hex of the id's bytes followed by the app's plain key. */
    private static String expectedHash(String appId) throws Exception {
        // For example, app 10003 hashes the string "10003third-key"; the 16-byte digest becomes 32
        // lowercase hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((appId + KEYS.get(appId)).getBytes(UTF_8)));
    }

    /**
     * Passes the id's UTF-8 bytes, the same input Example gives each app's function.
     */
    private static String hash(Function<byte[], String> app, String appId) {
        return app.apply(appId.getBytes(UTF_8));
    }

    @Test
    void streamGivesEveryAppInOrderAndClosesTheStream() throws Exception {
        // A one-element array lets the anonymous subclass below set the flag, since a captured
        // local must be effectively final.
        boolean[] closed = {false};
        InputStream in = new ByteArrayInputStream(fixture().getBytes(UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Loaded loaded = load(in);
        // useApps must close the stream it was given, even though the caller opened it.
        assertTrue(closed[0]);
        assertEquals("10001", loaded.defaultAppId());
        // Copying the key set into a list makes the comparison check iteration order as well as
        // membership.
        assertEquals(List.of("10001", "10002", "10003"), new ArrayList<>(loaded.apps().keySet()));
        assertEquals("https://example.test/dispatcher", loaded.serverUrl());
        assertEquals("2.3.4", loaded.appVersion());
        for (Map.Entry<String, Function<byte[], String>> app : loaded.apps().entrySet()) {
            assertEquals(expectedHash(app.getKey()), hash(app.getValue(), app.getKey()));
        }
    }

    @Test
    void namedFileGivesTheDefaultAppAndMissingPathsFail(@TempDir Path dir) throws Exception {
        // The fixture is written to a temporary file so the path-taking overload is exercised on
        // real disk input.
        Path file = Files.writeString(dir.resolve("app.cfg"), fixture());
        List<String> got = new ArrayList<>();
        // useConfig hands over only the default app, so exactly one line is expected.
        assertTrue(NativeConfig.useConfig(file.toString(), (id, app, url, version) -> got.add(id + " " + hash(app, id))));
        assertEquals(List.of("10001 " + expectedHash("10001")), got);

        // A missing file and a directory path must both return false without calling back, which
        // is why the list still holds a single entry.
        assertFalse(NativeConfig.useConfig(dir.resolve("missing.cfg").toString(), (id, app, url, version) -> got.add(id)));
        assertFalse(NativeConfig.useApps(dir.toString(), (id, apps, url, version) -> got.add(id)));
        assertEquals(1, got.size());
    }

    @Test
    void defaultLocationFindsTheResource() throws Exception {
        List<String> got = new ArrayList<>();
        // The no-argument overload must find the same fixture on its own, and its callback also
        // gets the app version.
        assertTrue(NativeConfig.useConfig((id, app, url, version) -> got.add(id + " " + hash(app, id) + " " + version)));
        assertEquals(List.of("10001 " + expectedHash("10001") + " 2.3.4"), got);
    }

    @Test
    void functionGivesTheSameHashOnEveryCall() throws Exception {
        Function<byte[], String> app = load(fixture()).apps().get("10002");
        assertEquals(expectedHash("10002"), hash(app, "10002"));
        // The second call shows the function's result is repeatable; the first call must leave it
        // able to give the same hash again.
        assertEquals(expectedHash("10002"), hash(app, "10002"));
    }

    @Test
    void missingOrIncompleteCredentialsAndReadFailuresFail() throws Exception {
        String text = fixture();
        // Renaming the section removes the default app's credentials, and the whole load must
        // fail.
        assertNull(load(text.replace("[credentials]\n", "[other]\n")));
        // Dropping the first key_31 line leaves that app with fewer than all 32 pieces.
        assertNull(load(text.replaceFirst("key_31 = .*\n", "")));
        assertNull(load(text.replaceFirst("key_7 = .*\n", "key_7 = AAAA:AAAA\n")));
        // Every read throws, so the loader must report the I/O failure by returning false rather
        // than propagate it.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertNull(load(broken));
    }

    @Test
    void indexedSectionsAreScannedUpToTheFirstGap() throws Exception {
        String text = fixture();
        // A last key_5 line in [credentials_1] replaces its piece; each bad form skips that app only.
        for (String bad : new String[] {"bad", "!!:AA==", "AAA=:AA==", "AAAA:AAAA"}) {
            // The inserted line lands at the end of [credentials_1], after its own key_5, so only
            // app 10002 is affected; the loop variable is passed as the failure message.
            Loaded loaded = load(text.replace("[credentials_2]", "key_5 = " + bad + "\n[credentials_2]"));
            assertEquals(List.of("10001", "10003"), new ArrayList<>(loaded.apps().keySet()), bad);
        }
        // With no [credentials_2] the scan stops after index 1, so the app in [credentials_3] is
        // never read.
        assertEquals(List.of("10001", "10002"), new ArrayList<>(load(text.replace("[credentials_2]", "[credentials_3]")).apps().keySet()));

        // [credentials_1] given the default app's id keeps the default app's function.
        Matcher defaultId = Pattern.compile("app_id = .*\n").matcher(text);
        assertTrue(defaultId.find());
        // Placing the first app_id line of the text at the end of [credentials_1] gives that
        // section the default id, so 10002 disappears and the hash must still come from the
        // default key.
        Loaded loaded = load(text.replace("[credentials_2]", defaultId.group() + "[credentials_2]"));
        assertEquals(List.of("10001", "10003"), new ArrayList<>(loaded.apps().keySet()));
        assertEquals(expectedHash("10001"), hash(loaded.apps().get("10001"), "10001"));
    }

    @Test
    void configDefaultsAndIgnoredLines() throws Exception {
        String text = fixture();
        // Cutting the text before [config] leaves the server URL and app version unset, so the
        // built-in defaults must appear.
        Loaded loaded = load(text.substring(0, text.indexOf("[config]")));
        assertEquals("https://api.braincloudservers.com/dispatcherv2", loaded.serverUrl());
        assertEquals("1.0.0", loaded.appVersion());

        // A blank line, comments starting with # or ;, a line with no '=' and one with an empty
        // key must all be skipped without breaking the section's pieces.
        loaded = load(text.replace("[credentials_1]\n", "[credentials_1]\n\n# a comment\n; another\nno equals sign\n= no key\n"));
        assertEquals(List.of("10001", "10002", "10003"), new ArrayList<>(loaded.apps().keySet()));
        assertEquals(expectedHash("10002"), hash(loaded.apps().get("10002"), "10002"));
    }
}
