/*
 * Handles one HTTP request per message, using the HttpUtils given at construction; the message
 * object itself is not read. The raw request path is looked up in the Action bundle. With no
 * mapping, only existing files under "/share/" are served, and everything else gets a not-found
 * response. With a mapping, the request must pass httpUtil.doFilter and the session check. It is
 * then dispatched to the action, or to a timeout page. Any exception sends a 404 and stops the
 * actor, and the exchange is closed in every case.
 */
package com.hh.web;

import akka.actor.UntypedActor;

import com.hh.server.HHServer;
import com.hh.util.FileUtils;
import com.hh.util.ResourceBundleUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

public class ServerActor extends UntypedActor {
    private HttpUtils httpUtil;

    public ServerActor(HttpUtils hu) {
        this.httpUtil = hu;
    }

    @Override
    public void onReceive(Object message) {
        try {
            // Any checked or runtime failure from the request path lands in the catch below. That
            // catch sends a 404, stops this actor, and does not rethrow.
            handleRequest(message);
        } catch (Exception ex) {
            HHServer.mainLogger.error("HHServer error: ", ex);
            try {
                httpUtil.sendStringResponse(404, "HHServer error (ServerActor.java:29)");
            } catch (Exception e) {
            }
            try {
                getContext().stop(getSelf());
            } catch (Exception e) {
            }
        } finally {
            // Runs after success or failure, so the exchange is always closed and this actor drops
            // its reference.
            httpUtil.httpExchange.close();
            if (httpUtil.httpExchange != null) {
                httpUtil.httpExchange = null;
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Stop forced actor">
    @Override
    public void postStop() throws Exception {
        super.postStop();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Request handler">
    private void handleRequest(Object message) throws IOException, UnsupportedEncodingException, ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
        //<editor-fold defaultstate="collapsed" desc="Declare variable">
        URI original = httpUtil.httpExchange.getRequestURI();
        String path = "";
        if (original.getRawPath() != null) {
            path = original.getRawPath();
        }        
        String cookie = httpUtil.getHHCookie();
        String action;
        //</editor-fold>

        httpUtil.path = path;
        // The context path is the text before the first "/". For a usual raw path such as
        // "/login", it is "". A path with no "/" gives indexOf -1, and substring then throws.
        httpUtil.contextPath = path.substring(0, path.indexOf("/"));
        // The full raw path, still percent-encoded, is the lookup key. An unmapped path gives "",
        // which selects the static-file branch below.
        action = ResourceBundleUtils.getAction(path);
        if (path != null) {
            if (action.isEmpty()) {
                // Static files must pass the safe-name check and start with "/share/" with at
                // least one character after it. "/share/a.css" qualifies, but "/share/" alone does
                // not.
                if (FileUtils.checkSafeFileName(path) && path.length() > 7 && path.substring(0, 7).equals("/share/")) {
                    // The file is resolved relative to the working directory, e.g. "/share/a.css"
                    // becomes "./share/a.css". A directory or a missing file gets a not-found
                    // response.
                    File file = new File("." + path).getCanonicalFile();
                    if (!file.isFile()) {
                        httpUtil.sendNotFoundResponse();
                    } else {
                        httpUtil.sendStaticFile(file, path);
                    }
                } else {
                    httpUtil.sendNotFoundResponse();
                }
            } else if (httpUtil.doFilter()) {
                // The session is checked once here, and the result is used both for the access
                // decision and for the invalidation step below.
                boolean checkTimeout = httpUtil.checkSessionTimeout(cookie);
                // Actions marked "[api]" or "[no_session]" run without a session. Every other
                // action needs a non-empty cookie whose session has not timed out. When doFilter
                // returns false, nothing is sent here.
                if (action.contains("[api]") || action.contains("[no_session]") || (!cookie.isEmpty() && !checkTimeout)) {
                    //<editor-fold defaultstate="collapsed" desc="Strip action markers and invalidate a missing or expired session">
                    action = action.replace("[no_session]", "");
                    action = action.replace("[api]", "");
                    if (cookie.isEmpty() || checkTimeout) {
                        httpUtil.invalidateSession();
                    }
                    //</editor-fold>
                    httpUtil.sendActionResponse(action);                    
                } else {
                    // An empty SessionTimeoutPage setting uses the built-in timeout page.
                    // Otherwise com.hh.action.TimeoutAction is loaded by name, built with this
                    // HttpUtils, and its redirectTimeoutPage is invoked. If that class or method
                    // is absent, the exception reaches onReceive's 404.
                    String sessionTimeoutPage = ResourceBundleUtils.getConfig("SessionTimeoutPage");
                    if (sessionTimeoutPage.isEmpty()) {
                        httpUtil.sendSessionTimeoutDefaultPage();
                    } else {
                        Class<?> cl = Class.forName("com.hh.action.TimeoutAction");
                        Constructor<?> cons = cl.getConstructor(new Class<?>[] { HttpUtils.class });
                        Method method = cl.getDeclaredMethod("redirectTimeoutPage");
                        method.invoke(cons.newInstance(httpUtil));
                    }
                }                
            }
        }
    }

    //</editor-fold>
}
