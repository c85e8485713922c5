/*
 * Holds a parsed config as section name to that section's keys and values, in file order, and
 * looks up one value with a fallback.
 */
package com.seldeno.braincloud.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sections of an INI-style config, filled by {@link NativeConfig}.
 */
final class ConfigSections {

    /**
     * Section name to its key/value pairs.
     */
    final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    /**
     * Returns a stored value.
     *
     * @param section  section name
     * @param key      key inside the section
     * @param fallback value returned when the section or the key is absent
     * @return stored value, or {@code fallback}
     */
    String value(String section, String key, String fallback) {
        Map<String, String> values = sections.get(section);
        return values == null ? fallback : values.getOrDefault(key, fallback);
    }
}
