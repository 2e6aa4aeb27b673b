/*
 * Starts the program through HHServer.main and fetches a static file from /share.
 */
package com.hh.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hh.test.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HHServerTest {

    @Test
    void startedProgramServesSharedFileWithItsType() throws Exception {
        TestServer.start();
        HttpResponse<String> response = TestServer.get("/share/hello.css", null);
        assertEquals(200, response.statusCode());
        // The type is the MimeType.properties entry for the extension "css".
        assertEquals("text/css; charset=UTF-8", response.headers().firstValue("Content-Type").get());
        assertEquals("body { color: teal; }\n", response.body());
    }
}
