/*
 * Keeps sessions in a Guava cache whose entries expire after a period without access. Each session
 * is a ConcurrentHashMap of attributes. Stores and cache attributes share one static
 * ConcurrentHashMap with no expiry, so a store id and a cache key with the same text refer to the
 * same entry. Every session method goes through the static cache, which the constructor assigns.
 */
package com.hh.web;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamSession extends HttpSession {
    public static final Logger logger = LoggerFactory.getLogger(RedisSession.class);
    private static RamSession session;
    /**
     * Static, but assigned in the constructor. A second RamSession instance would replace it and
     * drop every existing session.
     */
    public static Cache<Object, Object> cache;
    /**
     * Holds String cache values, byte-keyed cache values and whole stores in the same key space.
     */
    public static ConcurrentHashMap cacheAllTime = new ConcurrentHashMap();
    public static String icache;

    public RamSession() {
        // With SessionTimeout=30, a session that is neither read nor written for 30 minutes is
        // evicted. Beyond 10000 sessions, Guava evicts entries before they expire.
        cache = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(10000).expireAfterAccess(sessionTimeout, TimeUnit.MINUTES).build();
    }

    /**
     * Lazily creates the shared instance. Synchronization keeps two threads from each building one
     * and replacing the static cache.
     */
    public static synchronized RamSession getInstance() {
        try {
            if (session == null) {
                session = new RamSession();
                return session;
            } else {
                return session;
            }
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            return null;
        }
    }

    @Override
    public void createSession(String sessionId) {
        try {
            ConcurrentHashMap<String, Object> httpSession = new ConcurrentHashMap();
            // Gives a new session one entry, so it is never an empty map.
            httpSession.put("HHDefaultKey", "HHDefaultValue");
            // Replaces any existing session with the same id, discarding its attributes.
            cache.put(sessionId, httpSession);
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        }
    }

    @Override
    public Object getSessionAttribute(String sessionId, String key) {
        try {
            // getIfPresent counts as an access, so reading an attribute also resets the session's
            // idle timer. An unknown or expired session gives null.
            ConcurrentHashMap<String, Object> httpSession = (ConcurrentHashMap) cache.getIfPresent(sessionId);
            if (httpSession == null) {
                return null;
            }
            return httpSession.get(key);
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            return null;
        }
    }

    @Override
    public void setSessionAttribute(String sessionId, String key, Object value) {
        try {
            ConcurrentHashMap<String, Object> httpSession = (ConcurrentHashMap) cache.getIfPresent(sessionId);
            // Writes to an unknown or expired session are silently dropped. Unlike the Redis
            // version, nothing is created.
            if (httpSession != null) {
                httpSession.put(key, value);
                cache.put(sessionId, httpSession);
            }
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        }
    }

    @Override
    public void refreshExpire(String sessionId) {
        // Refreshing needs no other step: the read alone restarts the expireAfterAccess timer.
        cache.getIfPresent(sessionId);
    }

    @Override
    public void removeSessionAttribute(String sessionId, String key) {
        ConcurrentHashMap<String, Object> httpSession = (ConcurrentHashMap) cache.getIfPresent(sessionId);
        if (httpSession != null) {
            httpSession.remove(key);
            cache.put(sessionId, httpSession);
        }
    }

    @Override
    public void removeSession(String sessionId) {
        cache.invalidate(sessionId);
    }
    // END SESSION

    @Override
    public void setCacheAttribute(String key, String value) {
        cacheAllTime.put(key, value);
    }

    @Override
    public String getCacheAttribute(String key) {
        Object data = cacheAllTime.get(key);
        if (data != null) {
            return data.toString();
        } else {
            return null;
        }
    }

    @Override
    public void setCacheAttribute(byte[] key, Object value) {
        // The bytes are decoded with the platform default charset. A byte key and a String key
        // therefore reach the same entry when the bytes encode that string.
        cacheAllTime.put(new String(key), value);
    }

    @Override
    public Object getCacheAttribute(byte[] key) {
        return cacheAllTime.get(new String(key));
    }

    @Override
    public void removeCacheAttribute(String key) {
        cacheAllTime.remove(key);
    }

    @Override
    public void removeCacheAttribute(byte[] key) {
        cacheAllTime.remove(new String(key));
    }
    // END CACHE

    @Override
    public void createStore(String storeId) {
        ConcurrentHashMap store = new ConcurrentHashMap();
        // Overwrites any store or cache value held under the same id.
        cacheAllTime.put(storeId, store);
    }

    @Override
    public List<Map> getStore(String storeId) {
        List<Map> lstResult = new ArrayList<>();
        // An unknown store id gives null here, and the loop then throws a NullPointerException.
        // Every value in the store must be a Map, or the cast fails.
        ConcurrentHashMap store = (ConcurrentHashMap) cacheAllTime.get(storeId);
        for (Object entry : store.entrySet()) {
            lstResult.add((Map) ((Map.Entry) entry).getValue());
        }
        return lstResult;
    }

    @Override
    public Object getStoreAttribute(String storeId, String key) {
        ConcurrentHashMap store = (ConcurrentHashMap) cacheAllTime.get(storeId);
        if (store != null) {
            return store.get(key);
        } else {
            return null;
        }
    }

    @Override
    public void setStoreAttribute(String storeId, String key, Object value) {
        ConcurrentHashMap store = (ConcurrentHashMap) cacheAllTime.get(storeId);
        if (store != null) {
            store.put(key, value);
            cacheAllTime.put(storeId, store);
        }
    }

    @Override
    public void removeStoreAttribute(String storeId, String key) {
        // Removing from an unknown store does nothing.
        ConcurrentHashMap store = (ConcurrentHashMap) cacheAllTime.get(storeId);
        if (store != null) {
            store.remove(key);
        }
    }

    @Override
    public void removeStore(String storeId) {
        cacheAllTime.remove(storeId);
    }
}
