/*
 * Checks the ServerActor path for plain requests: static files under /share, the session cookie,
 * session timeout, the filter and failing actions.
 */
package com.hh.web;

import static com.hh.test.TestServer.config;
import static com.hh.test.TestServer.cookie;
import static com.hh.test.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.test.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerActorTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void unsafeMissingDirectoryAndUnmappedPathsAnswer404() throws Exception {
        // A directory, an absent file, a path with "..", "/share/." and a path with no mapping
        // must all answer 404.
        for (String path : new String[] {"/share/", "/share/missing.css", "/share/../config/App.conf", "/share/.", "/nothing"}) {
            assertEquals(404, get(path, null).statusCode(), path);
        }
    }

    @Test
    void noSessionActionGivesCookieThatSessionActionAccepts() throws Exception {
        // A request without a cookie gets a new session, and its id comes back in Set-Cookie.
        HttpResponse<String> first = get("/hello", null);
        String cookie = cookie(first);
        assertEquals("hello " + cookie.substring(cookie.indexOf('=') + 1), first.body());
        HttpResponse<String> second = get("/private", cookie);
        assertEquals(first.body(), second.body());
        // A live session is kept, so no new cookie is set.
        assertTrue(second.headers().firstValue("Set-Cookie").isEmpty());
    }

    @Test
    void sessionActionWithoutLiveSessionTimesOut() throws Exception {
        assertEquals("Session timeout", get("/private", null).body());
        // Neither no cookie nor an unknown id has HHDefaultKey in the backend.
        assertEquals("Session timeout", get("/private", "HHSESSIONID=made-up").body());
        // With SessionTimeoutPage set, a timeout becomes a 302 to that page instead of the default
        // text.
        config("SessionTimeoutPage", "/login.html");
        try {
            HttpResponse<String> response = get("/private", null);
            assertEquals(302, response.statusCode());
            assertEquals("/login.html", response.headers().firstValue("Location").get());
        } finally {
            config("SessionTimeoutPage", "");
        }
    }

    @Test
    void filterSayingFalseEndsRequest() throws Exception {
        // TestFilter writes the 403 itself and returns false, so no action runs.
        HttpResponse<String> response = get("/blocked", null);
        assertEquals(403, response.statusCode());
        assertEquals("blocked", response.body());
    }

    @Test
    void throwingActionAnswers404() throws Exception {
        // The exception from TestAction.fail becomes a 404 with an "HHServer error" body.
        HttpResponse<String> response = get("/fail", null);
        assertEquals(404, response.statusCode());
        assertTrue(response.body().startsWith("HHServer error"));
    }
}
