package com.hh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ResourceBundleUtilsTest {

    @Test
    void languageFallsBackToKeyAndConstantsAreLongs() {
        assertEquals("Trang chủ", ResourceBundleUtils.getLanguageResource("title"));
        assertEquals("no.such.key", ResourceBundleUtils.getLanguageResource("no.such.key"));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ResourceBundleUtils.getConstantListByKey("roles", null));
    }
}
