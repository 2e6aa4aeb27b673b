package com.hh.web;

import com.hh.action.IFilter;
import com.hh.util.FileUtils;
import com.hh.util.ResourceBundleUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * One request and its answer: the exchange, the request's session and the ways to respond.
 */
public class HttpUtils {
    public static final String SESSION_COOKIE = "HHSESSIONID";
    public HttpExchange httpExchange;
    public String path;
    public String contextPath;
    /**
     * Id of the request's session: the cookie's, or the one invalidateSession has just made.
     * Actions write the session through HttpSession.getInstance() with it.
     */
    public String sessionId = "";

    public HttpUtils(HttpExchange he) {
        httpExchange = he;
    }

    /**
     * The session cookie of the request, or "" when it has none.
     */
    public String getHHCookie() {
        // Only the first Cookie header is read. The value is everything after the first "=", so a
        // value that holds "=" stays whole.
        String cookies = httpExchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    // A match also sets sessionId, which later session calls use. No match leaves
                    // sessionId unchanged.
                    sessionId = pair[1];
                    return sessionId;
                }
            }
        }
        return "";
    }

    /**
     * Asks the IFilter class named by config Filter; no Filter lets every request through.
     */
    public boolean doFilter() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Filter must name an IFilter with a public no-argument constructor. A new one is made for
        // every request.
        String filter = ResourceBundleUtils.getConfig("Filter");
        if (filter.isEmpty()) {
            return true;
        }
        // False means the filter has already answered the request, as TestFilter does with 403.
        return ((IFilter) Class.forName(filter).getConstructor().newInstance()).execute(this);
    }

    /**
     * True when no live session has this id. A live one gets its expiry refreshed. Every session
     * is created holding HHDefaultKey, so its presence tells a live session.
     */
    public boolean checkSessionTimeout(String cookie) {
        HttpSession session = HttpSession.getInstance();
        if (session.getSessionAttribute(cookie, "HHDefaultKey") == null) {
            return true;
        }
        // Only a live session is refreshed. An unknown id is never recreated here.
        session.refreshExpire(cookie);
        return false;
    }

    /**
     * Drops the request's old session, if any, and starts a new one whose id goes back as the
     * session cookie.
     */
    public void invalidateSession() {
        HttpSession session = HttpSession.getInstance();
        if (!sessionId.isEmpty()) {
            // The old session is removed before the new id replaces sessionId.
            session.removeSession(sessionId);
        }
        sessionId = UUID.randomUUID().toString();
        session.createSession(sessionId);
        // Headers only count if added before sendResponseHeaders, so this must run before any send
        // method.
        httpExchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
    }

    public Object getSessionAttribute(String key) {
        // Until getHHCookie or invalidateSession sets it, this reads with the id "".
        return HttpSession.getInstance().getSessionAttribute(sessionId, key);
    }

    /**
     * Runs "package.Class.method": a new Class(this), then its method without arguments.
     */
    public void sendActionResponse(String action) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // "com.hh.test.TestAction.hello" loads com.hh.test.TestAction and runs hello. The string
        // must hold a dot.
        int dot = action.lastIndexOf('.');
        Class<?> cl = Class.forName(action.substring(0, dot));
        // The method must be declared in that class itself, not inherited, and take no arguments.
        Method method = cl.getDeclaredMethod(action.substring(dot + 1));
        // Needs a public constructor taking HttpUtils. An exception the action throws comes back
        // wrapped in InvocationTargetException.
        method.invoke(cl.getConstructor(HttpUtils.class).newInstance(this));
    }

    /**
     * Sends the file with the MIME type of its extension from MimeType.properties.
     */
    public void sendStaticFile(File file, String path) throws IOException {
        // The type comes from the extension of path, not of the file on disk.
        httpExchange.getResponseHeaders().set("Content-Type", ResourceBundleUtils.getMimeType(FileUtils.extractFileExt(path)));
        // An empty file gives length 0, which HttpExchange treats as a chunked body.
        httpExchange.sendResponseHeaders(200, file.length());
        // Closing the body stream ends the exchange.
        try (OutputStream os = httpExchange.getResponseBody()) {
            Files.copy(file.toPath(), os);
        }
    }

    public void sendNotFoundResponse() throws IOException {
        sendStringResponse(404, "Not found");
    }

    public void sendSessionTimeoutDefaultPage() throws IOException {
        sendStringResponse(200, "Session timeout");
    }

    public void sendRedirect(String url) throws IOException {
        httpExchange.getResponseHeaders().set("Location", url);
        // -1 means no body follows.
        httpExchange.sendResponseHeaders(302, -1);
    }

    public void sendStringResponse(int statusCode, String text) throws IOException {
        sendResponse(statusCode, "text/plain; charset=UTF-8", text);
    }

    public void sendJsonResponse(int statusCode, String json) throws IOException {
        sendResponse(statusCode, "application/json; charset=UTF-8", json);
    }

    private void sendResponse(int statusCode, String contentType, String text) throws IOException {
        // The length counts UTF-8 bytes, not characters. "Điều" is 4 characters but 7 bytes.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        httpExchange.getResponseHeaders().set("Content-Type", contentType);
        // Empty text gives length 0, which is sent as a chunked body.
        httpExchange.sendResponseHeaders(statusCode, data.length);
        try (OutputStream os = httpExchange.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * Uses Java serialization, so the object graph must be Serializable.
     */
    public static byte[] objectToByteArray(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
            os.writeObject(object);
        }
        // Read after the try, once closing has flushed ObjectOutputStream's buffer into bytes.
        return bytes.toByteArray();
    }

    public static Object byteArrayToObject(byte[] data) throws IOException, ClassNotFoundException {
        // The stored object's class must be on the classpath, or ClassNotFoundException is thrown.
        try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return is.readObject();
        }
    }
}
