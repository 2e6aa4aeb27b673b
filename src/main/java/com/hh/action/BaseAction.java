/*
 * Serves request handlers' responses: HTML pages read from disk, pages composed into a shared
 * template, file downloads, JSON and plain text, all written through the wrapped HttpUtils
 * exchange. Page HTML goes into a static map shared by all actions only when the ResourceCache
 * config is "true". HTML responses are gzip-compressed unless they exceed the ResponseSize limit.
 * JSON helpers serialize with Gson, either a given object or a per-instance map that callers fill
 * through setAjaxData.
 */
package com.hh.action;

import com.google.gson.Gson;
import com.hh.util.FileUtils;
import com.hh.util.ResourceBundleUtils;
import com.hh.web.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class BaseAction {

    public HttpUtils httpUtils;
    /**
     * Per-action JSON fields; values added by setAjaxData stay, so returnAjax() and
     * returnAjax(key, value) send everything set earlier on the same action.
     */
    public HashMap returnData = new HashMap<>();
    /**
     * Shared by every action and thread. Keys are page paths, "body_" plus a path and the
     * session's user for composed pages, and "web/template.html" for the template.
     */
    public static ConcurrentHashMap fileResources = new ConcurrentHashMap<>();

    public BaseAction(HttpUtils hu) {
        httpUtils = hu;
    }

    /**
     * Sends webPage's file as gzip HTML with the given status. With caching on, the raw file text
     * is stored under webPage itself and later calls skip the disk; with caching off, every call
     * reads the file.
     */
    public void returnFullPage(String webPage, int statusCode) throws FileNotFoundException, IOException {
        String content = null;
        if (ResourceBundleUtils.getConfig("ResourceCache").equals("true")) {
            content = (String) fileResources.get(webPage);
        }
        if (content == null) {
            FileUtils fu = new FileUtils();
            // Relative paths resolve against the working directory, and getCanonicalFile
            // normalizes segments such as .. before reading.
            File resultFile = new File(webPage).getCanonicalFile();
            content = fu.readFileToString(resultFile, "UTF-8");
            if (ResourceBundleUtils.getConfig("ResourceCache").equals("true")) {
                fileResources.put(webPage, content);
            }
        }
        byte[] byteContent = content.getBytes(Charset.forName("UTF-8"));
        String responseSize = ResourceBundleUtils.getConfig("ResponseSize");
        // The limit is ResponseSize times 1000 bytes of UTF-8: with ResponseSize 500, a
        // 500001-byte page is refused and a 500000-byte page is sent. An empty value turns the
        // check off, and a non-numeric one makes parseInt throw NumberFormatException.
        if (!responseSize.isEmpty() && byteContent.length > Integer.parseInt(responseSize) * 1000) {
            String response = "File size must be less than " + responseSize + "kb!";
            httpUtils.httpExchange.sendResponseHeaders(404, response.length());
            try (OutputStream os = httpUtils.httpExchange.getResponseBody()) {
                os.write(response.getBytes());
            }
        } else {
            httpUtils.httpExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            httpUtils.httpExchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // Length 0 makes the exchange send the body chunked, since the compressed size is not
            // known before writing.
            httpUtils.httpExchange.sendResponseHeaders(statusCode, 0);
            // Closing the gzip stream writes its trailer and closes the exchange body, which ends
            // the response.
            try (GZIPOutputStream os = new GZIPOutputStream(httpUtils.httpExchange.getResponseBody())) {
                os.write(byteContent);
            }
        }
    }

    public void returnFullPage(String webPage) throws FileNotFoundException, IOException {
        returnFullPage(webPage, 200);
    }

    /**
     * Composes the page: an optional companion head file fills the JS,CSS marker, and webPage's
     * own file fills the content marker. The result, including the user details getTemplatePage
     * put in, is cached per page and session user when caching is on.
     */
    public void returnPage(String webPage, int statusCode) throws FileNotFoundException, IOException {
        String content = null;
        String cacheKey = null;
        if (ResourceBundleUtils.getConfig("ResourceCache").equals("true")) {
            // The page holds the session's user, so each user gets an entry of their own.
            cacheKey = "body_" + webPage + httpUtils.getSessionAttribute("sso_username");
            content = (String) fileResources.get(cacheKey);
        }
        if (content == null) {
            content = getTemplatePage();
            FileUtils fu = new FileUtils();
            // For web/users.html the head file is web/users_head.html; String.replace changes
            // every .html in the path, not only the suffix.
            File headFile = new File(webPage.replace(".html", "_head.html")).getCanonicalFile();
            if (headFile.exists()) {
                String headPage = fu.readFileToString(headFile, "UTF-8");
                content = content.replace("<!-- JS,CSS -->", headPage);
            }
            File resultFile = new File(webPage).getCanonicalFile();
            String contentPage = fu.readFileToString(resultFile, "UTF-8");
            content = content.replace("<!-- PAGE CONTENT WRAPPER -->", contentPage);
            if (ResourceBundleUtils.getConfig("ResourceCache").equals("true")) {
                fileResources.put(cacheKey, content);
            }
        }
        byte[] data = content.getBytes(Charset.forName("UTF-8"));
        String responseSize = ResourceBundleUtils.getConfig("ResponseSize");
        // Same size rule as returnFullPage, measured on the whole composed page.
        if (!responseSize.isEmpty() && data.length > Integer.parseInt(responseSize) * 1000) {
            String response = "File size must be less than " + responseSize + "kb!";
            httpUtils.httpExchange.sendResponseHeaders(404, response.length());
            try (OutputStream os = httpUtils.httpExchange.getResponseBody()) {
                os.write(response.getBytes());
            }
        } else {
            httpUtils.httpExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            httpUtils.httpExchange.getResponseHeaders().set("Content-Encoding", "gzip");
            httpUtils.httpExchange.sendResponseHeaders(statusCode, 0);
            try (GZIPOutputStream os = new GZIPOutputStream(httpUtils.httpExchange.getResponseBody())) {
                os.write(data);
            }
        }
    }

    public void returnPage(String webPage) throws FileNotFoundException, IOException {
        returnPage(webPage, 200);
    }

    /**
     * Streams the file unchanged as a download. The suggested name is always item, a dot and the
     * extension from FileUtils.extractFileExt, and Content-Length is the file's size on disk.
     */
    public void returnFile(String filePath) throws FileNotFoundException, IOException {
        String extension = FileUtils.extractFileExt(filePath);
        File resultFile = new File(filePath);
        // The stream opens before any header is set, so a missing file throws
        // FileNotFoundException before a response is started.
        try (InputStream is = new FileInputStream(resultFile)) {
            httpUtils.httpExchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            httpUtils.httpExchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"item." + extension + "\"");
            httpUtils.httpExchange.sendResponseHeaders(200, resultFile.length());
            try (OutputStream os = httpUtils.httpExchange.getResponseBody()) {
                IOUtils.copy(is, os);
            }
        }
    }

    /**
     * Fills the template with the session user's picture, name and role. It expects the
     * sso_username attribute to be a map holding name and user_type, with picture optional.
     * user_type 1 to 4 become fixed role labels; any other value is written as its own text.
     */
    public String getTemplatePage() throws IOException {
        String content = (String) fileResources.get("web/template.html");
        if (content == null) {
            FileUtils fu = new FileUtils();
            File resultFile = new File("web/template.html").getCanonicalFile();
            content = fu.readFileToString(resultFile, "UTF-8");

            HashMap user = (HashMap) httpUtils.getSessionAttribute("sso_username");
            // Without a picture the literal text null goes into #[filename], so the placeholder
            // never reaches the page.
            if (user.get("picture") != null) {
                content = content.replace("#[filename]", (String) user.get("picture"));
            } else {
                content = content.replace("#[filename]", "null");
            }
            content = content.replace("#[name]", (String) user.get("name"));
            String role = user.get("user_type").toString();
            if ("1".equals(role)) {
                role = "Quản trị";
            } else if ("2".equals(role)) {
                role = "Điều hành";
            } else if ("3".equals(role)) {
                role = "Giúp việc";
            } else if ("4".equals(role)) {
                role = "Khách hàng";
            }
            content = content.replace("#[role]", role);

        }
        return content;
    }

    public void setAjaxData(String key, Object value) {
        returnData.put(key, value);
    }

    /**
     * Sends returnData through sendJsonResponse, while the other two overloads use
     * sendStringResponse.
     */
    public void returnAjax() throws IOException {
        httpUtils.sendJsonResponse(200, new Gson().toJson(returnData));
    }

    public void returnAjax(Object data) throws IOException {
        httpUtils.sendStringResponse(200, new Gson().toJson(data));
    }

    public void returnAjax(String key, Object value) throws IOException {
        setAjaxData(key, value);
        httpUtils.sendStringResponse(200, new Gson().toJson(returnData));
    }

    public void returnString(String text) throws IOException {
        httpUtils.sendStringResponse(200, text);
    }

    public void returnNotFound() throws IOException {
        httpUtils.sendNotFoundResponse();
    }
}
