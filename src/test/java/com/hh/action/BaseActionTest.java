/*
 * Checks page, file and ajax answers end to end against the running test server, each path handled
 * by a TestAction method. Pages arrive gzip-compressed, so they are read through gunzip. Tests
 * that switch ResourceCache or ResponseSize put the value back and empty BaseAction.fileResources
 * in finally, because every test shares one server and its config.
 */
package com.hh.action;

import static com.hh.test.TestServer.config;
import static com.hh.test.TestServer.cookie;
import static com.hh.test.TestServer.get;
import static com.hh.test.TestServer.request;
import static com.hh.test.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.test.TestServer;
import com.hh.web.HttpSession;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseActionTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The request sends no Accept-Encoding, yet the answer must still be gzip, so it is unpacked
     * by hand.
     */
    private static String gunzip(String path, String cookie) throws Exception {
        HttpResponse<byte[]> response = send(request(path, cookie), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").get());
        return new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void returnPageFillsTemplateWithHeadPageAndSessionUser() throws Exception {
        // The cookie comes from /login, which stores the user that the page header shows.
        String page = gunzip("/page", cookie(get("/login", null)));
        assertTrue(page.contains("<title>Test page</title>"), page);
        assertTrue(page.contains("<main>Test page body</main>"), page);
        // The label after the name follows user_type, 2 here, and the image is the user's picture.
        assertTrue(page.contains("<img src=\"lan.png\" alt=\"\"> Lan (Điều hành)"), page);
    }

    @Test
    void cachedPageShowsEachSessionItsOwnUser() throws Exception {
        config("ResourceCache", "true");
        try {
            // This first request puts the page into the cache while it shows Lan.
            assertTrue(gunzip("/page", cookie(get("/login", null))).contains("Lan (Điều hành)"));
            String other = cookie(get("/hello", null));
            HashMap user = new HashMap();
            user.put("name", "Minh");
            user.put("user_type", 1);
            // The user goes straight into the backend under the cookie's id, the text after '='.
            HttpSession.getInstance().setSessionAttribute(other.substring(other.indexOf('=') + 1), "sso_username", user);
            String page = gunzip("/page", other);
            // The cached page must not carry Lan: this user has no picture, so src is "null", and
            // user_type 1 gives the other label.
            assertTrue(page.contains("<img src=\"null\" alt=\"\"> Minh (Quản trị)"), page);
        } finally {
            config("ResourceCache", "false");
            BaseAction.fileResources.clear();
        }
    }

    @Test
    void returnPageWithoutSessionUserAnswers404() throws Exception {
        // /hello gives a live session that holds no sso_username.
        HttpResponse<String> response = get("/page", cookie(get("/hello", null)));
        assertEquals(404, response.statusCode());
        assertTrue(response.body().startsWith("HHServer error"));
    }

    @Test
    void returnFullPageSendsFileUnlessTooLargeAndReadsCache() throws Exception {
        assertEquals("<main>Test page body</main>\n", gunzip("/fullpage", null));
        // A limit of 0 kb makes any file too large.
        config("ResponseSize", "0");
        try {
            HttpResponse<String> response = get("/fullpage", null);
            assertEquals(404, response.statusCode());
            assertEquals("File size must be less than 0kb!", response.body());
        } finally {
            config("ResponseSize", "");
        }
        config("ResourceCache", "true");
        // The entry is keyed by the file path, so getting "cached" back proves the cache was read
        // instead of the disk.
        BaseAction.fileResources.put("pages/page.html", "cached");
        try {
            assertEquals("cached", gunzip("/fullpage", null));
        } finally {
            config("ResourceCache", "false");
            BaseAction.fileResources.clear();
        }
    }

    @Test
    void returnFileIsDownloadNamedItem() throws Exception {
        // The body is read as plain bytes with no unpacking, so the file goes out as-is.
        HttpResponse<byte[]> response = send(request("/file", null), HttpResponse.BodyHandlers.ofByteArray());
        // The download name is item.html although the file on disk is page.html.
        assertEquals("attachment; filename=\"item.html\"", response.headers().firstValue("Content-Disposition").get());
        assertArrayEquals(Files.readAllBytes(Path.of("pages/page.html")), response.body());
    }

    @Test
    void ajaxFormsAndNotFound() throws Exception {
        HttpResponse<String> ajax = get("/ajax", null);
        assertEquals("application/json; charset=UTF-8", ajax.headers().firstValue("Content-Type").get());
        assertEquals("{\"a\":1}", ajax.body());
        // returnAjax with a list sends that list as the whole JSON body.
        assertEquals("[1,2]", get("/ajax-data", null).body());
        // The key and value given to returnAjax join those set before with setAjaxData.
        assertEquals("{\"a\":1,\"b\":2}", get("/ajax-key", null).body());
        assertEquals(404, get("/notfound", null).statusCode());
    }
}
