/*
 * Defines storage for three kinds of data: per-session attribute maps that expire, named stores of
 * entries that do not expire, and a plain cache with byte or String keys. It also keeps one static
 * implementation that callers install with setConnector and fetch with getInstance. The shared
 * sessionTimeout is read from config when the class initializes.
 */
package com.hh.web;

import com.hh.util.ResourceBundleUtils;

import java.util.List;
import java.util.Map;

public abstract class HttpSession {
    /**
     * Read from the SessionTimeout config key when this class initializes. If the key is absent or
     * not numeric, parsing "" throws and class initialization fails. Subclasses treat the value as
     * minutes.
     */
    public static int sessionTimeout = Integer.parseInt(ResourceBundleUtils.getConfig("SessionTimeout"));
    private static HttpSession session;

    /**
     * Returns null until setConnector has been called. RamSession and RedisSession declare their
     * own static getInstance, which hides this one.
     */
    public static HttpSession getInstance() {
        return session;
    }

    public static void setConnector(HttpSession connector) {
        session = connector;
    }

    public abstract void refreshExpire(String sessionId);

    public abstract void createSession(String sessionId);

    public abstract Object getSessionAttribute(String sessionId, String key);

    public abstract void setSessionAttribute(String sessionId, String key, Object value);

    public abstract void removeSessionAttribute(String sessionId, String key);

    public abstract void removeSession(String sessionId);

    public abstract void createStore(String storeId);

    public abstract List<Map> getStore(String storeId);

    public abstract Object getStoreAttribute(String storeId, String key);

    public abstract void setStoreAttribute(String storeId, String key, Object value);

    public abstract void removeStoreAttribute(String storeId, String key);

    public abstract void removeStore(String storeId);

    public abstract void setCacheAttribute(String key, String value);

    public abstract String getCacheAttribute(String key);

    public abstract void setCacheAttribute(byte[] key, Object value);

    public abstract Object getCacheAttribute(byte[] key);

    public abstract void removeCacheAttribute(String key);

    public abstract void removeCacheAttribute(byte[] key);
}
