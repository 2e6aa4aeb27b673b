package com.hh.test;

import com.hh.server.HHServer;
import com.hh.util.ResourceBundleUtils;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Starts the program once for all tests, from src/test/run, and talks HTTP to it.
 */
public class TestServer {
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Guarded by start's class lock, so the program starts once even when test classes call start
     * together.
     */
    private static boolean started;

    /**
     * Runs HHServer.main once. Redis and Cassandra, with keyspace hhtest, must be running.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            // request assumes the config Port is 18080.
            HHServer.main(new String[0]);
            started = true;
        }
    }

    /**
     * Sets an App.conf value in the running program.
     */
    public static void config(String key, String value) throws ReflectiveOperationException {
        // Writes into the map ResourceBundleUtils reads from, so a change applies at once and
        // lasts until set back. Tests restore values in finally.
        Field field = ResourceBundleUtils.class.getDeclaredField("config");
        field.setAccessible(true);
        ((Map) field.get(null)).put(key, value);
    }

    public static HttpRequest.Builder request(String path, String cookie) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path));
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return builder;
    }

    public static <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> body) throws Exception {
        return client.send(request.build(), body);
    }

    public static HttpResponse<String> get(String path, String cookie) throws Exception {
        return send(request(path, cookie), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The session cookie that a response sets, as a Cookie header value.
     */
    public static String cookie(HttpResponse<?> response) {
        // Keeps only name=value before the first ";", dropping Path and HttpOnly. Throws if the
        // response set no cookie.
        return response.headers().firstValue("Set-Cookie").get().split(";")[0];
    }
}
