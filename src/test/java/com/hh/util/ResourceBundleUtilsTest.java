/*
 * Checks reading language text, constants and App.conf, the last from a temporary working
 * directory.
 */
package com.hh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceBundleUtilsTest {

    @Test
    void languageFallsBackToKeyAndConstantsAreLongs() {
        assertEquals("Trang chủ", ResourceBundleUtils.getLanguageResource("title"));
        // A key the bundle lacks comes back unchanged.
        assertEquals("no.such.key", ResourceBundleUtils.getLanguageResource("no.such.key"));
        // Constant values are parsed as Long, hence 1L and not 1.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ResourceBundleUtils.getConstantListByKey("roles", null));
    }

    @Test
    void configReadsWindowsLineEndings(@TempDir Path dir) throws IOException {
        Files.createDirectory(dir.resolve("config"));
        // Windows line ends; "8080" must come back without a trailing carriage return.
        Files.writeString(dir.resolve("config/App.conf"), "Port=8080\r\nSession=ram\r\n");
        String workingDir = System.getProperty("user.dir");
        // loadConfig finds config/App.conf under user.dir, so pointing it at the temporary folder
        // swaps the file.
        System.setProperty("user.dir", dir.toString());
        try {
            assertEquals("8080", ResourceBundleUtils.loadConfig().get("Port"));
        } finally {
            // Restored so later tests in the same JVM read the real config.
            System.setProperty("user.dir", workingDir);
        }
    }
}
