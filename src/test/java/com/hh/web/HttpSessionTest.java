/*
 * Checks the RAM and Redis session backends against the same HttpSession contract: sessions,
 * stores of maps, and cache entries under string and byte keys. One test also starts a second
 * server with Redis sessions to show that the web server uses whichever backend was registered
 * last.
 */
package com.hh.web;

import static com.hh.test.TestServer.config;
import static com.hh.test.TestServer.cookie;
import static com.hh.test.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hh.server.HHServer;
import com.hh.test.TestServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HttpSessionTest {

    /**
     * Sessions, stores and cache through the HttpSession contract.
     */
    private static void check(HttpSession backend) {
        // A random id keeps runs from meeting each other's data in a shared Redis.
        String id = "test-" + UUID.randomUUID();
        backend.createSession(id);
        backend.setSessionAttribute(id, "user", "lan");
        assertEquals("lan", backend.getSessionAttribute(id, "user"));
        backend.refreshExpire(id);
        backend.removeSessionAttribute(id, "user");
        assertNull(backend.getSessionAttribute(id, "user"));
        // createSession seeds HHDefaultKey, which HttpUtils.checkSessionTimeout takes as the sign
        // of a live session.
        assertEquals("HHDefaultValue", backend.getSessionAttribute(id, "HHDefaultKey"));
        backend.removeSession(id);
        // After removal even the seed is gone, so the id now counts as timed out.
        assertNull(backend.getSessionAttribute(id, "HHDefaultKey"));

        HashMap first = new HashMap();
        first.put("n", 1);
        HashMap second = new HashMap();
        second.put("n", 2);
        backend.createStore(id);
        backend.setStoreAttribute(id, "first", first);
        backend.setStoreAttribute(id, "second", second);
        assertEquals(first, backend.getStoreAttribute(id, "first"));
        // getStore gives the values in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(backend.getStore(id)));
        backend.removeStoreAttribute(id, "first");
        assertNull(backend.getStoreAttribute(id, "first"));
        backend.removeStore(id);
        assertNull(backend.getStoreAttribute(id, "second"));

        backend.setCacheAttribute(id, "text");
        assertEquals("text", backend.getCacheAttribute(id));
        backend.removeCacheAttribute(id);
        assertNull(backend.getCacheAttribute(id));
        byte[] key = (id + "-bytes").getBytes();
        // The byte[] key is a separate overload from the string key and is checked on its own.
        backend.setCacheAttribute(key, first);
        assertEquals(first, backend.getCacheAttribute(key));
        backend.removeCacheAttribute(key);
        assertNull(backend.getCacheAttribute(key));
    }

    /**
     * Also: a write to a store that was never made is dropped, and getStore reads a store while
     * another thread writes to it.
     */
    @Test
    void ramBackend() throws InterruptedException {
        RamSession ram = RamSession.getInstance();
        check(ram);
        String id = "test-" + UUID.randomUUID();
        ram.setStoreAttribute(id, "first", new HashMap());
        // The store was never created, so the write is dropped instead of making a store.
        assertNull(ram.getStoreAttribute(id, "first"));
        ram.createStore(id);
        // 20000 writes give the reader loop time to overlap them; any exception from getStore
        // during the writes ends the test.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                ram.setStoreAttribute(id, "item" + i, new HashMap());
            }
        });
        writer.start();
        while (writer.isAlive()) {
            ram.getStore(id);
        }
        writer.join();
        // Each of the 20000 distinct keys must have landed.
        assertEquals(20000, ram.getStore(id).size());
        ram.removeStore(id);
    }

    @Test
    void redisBackend() {
        // Needs a running Redis server.
        check(RedisSession.getInstance());
    }

    /**
     * The backend is one for the whole process, so the server on port 18080 uses what this
     * second start, on a free port, registers.
     */
    @Test
    void startWithRedisKeepsWebSessionsThere() throws Exception {
        // The shared server on 18080 must exist first, so that the backend set below is the one it
        // uses.
        TestServer.start();
        config("Session", "redis");
        // Port 0 binds a free port, so this second start does not collide with 18080.
        config("Port", "0");
        try {
            HHServer.main(new String[0]);
            assertInstanceOf(RedisSession.class, HttpSession.getInstance());
            // This request still goes to 18080, whose sessions now live in Redis.
            String cookie = cookie(get("/hello", null));
            assertEquals("hello " + cookie.substring(cookie.indexOf('=') + 1), get("/private", cookie).body());
        } finally {
            config("Session", "ram");
            config("Port", "18080");
            // Changing the config alone does not swap the backend, so the RAM one is registered
            // again for later tests.
            HttpSession.setConnector(RamSession.getInstance());
        }
    }
}
