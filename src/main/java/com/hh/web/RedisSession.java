/*
 * Implements the session, store and cache operations against Redis through a static JedisPool.
 * Each method borrows a connection and closes it in finally, which returns it to the pool.
 * Sessions and stores are Redis hashes whose field values are objects serialized by HttpUtils.
 * Sessions get a TTL of sessionTimeout minutes. String cache values are stored raw; byte-keyed
 * cache values are serialized. Some methods catch and log errors; others let Jedis exceptions
 * reach the caller.
 */
package com.hh.web;

import com.hh.util.ResourceBundleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisSession extends HttpSession {
    public static final Logger logger = LoggerFactory.getLogger(RedisSession.class);
    private static RedisSession session;
    /**
     * Static, but assigned by the constructor. Every method depends on a RedisSession having been
     * constructed first.
     */
    public static JedisPool jedisPool;

    public RedisSession() {
        JedisPoolConfig config = new JedisPoolConfig();
        // MaxTotal, MaxWaitMillis, RedisHost and RedisPort come from App.conf. A missing numeric
        // key makes parseInt throw, and getInstance then logs the error and returns null.
        config.setMaxTotal(Integer.parseInt(ResourceBundleUtils.getConfig("MaxTotal")));
        config.setMaxWaitMillis(Integer.parseInt(ResourceBundleUtils.getConfig("MaxWaitMillis")));
        jedisPool = new JedisPool(config, ResourceBundleUtils.getConfig("RedisHost"), Integer.parseInt(ResourceBundleUtils.getConfig("RedisPort")));
    }

    /**
     * Lazily builds the single instance. If construction throws, it returns null and retries on
     * the next call.
     */
    public static synchronized RedisSession getInstance() {
        try {
            if (session == null) {
                session = new RedisSession();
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
    public void createStore(String storeId) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            HashMap<byte[], byte[]> store = new HashMap();
            // Redis does not keep a hash with no fields, so a placeholder field is what makes an
            // empty store exist.
            store.put("HHDefaultKey".getBytes(), HttpUtils.objectToByteArray("HHDefaultValue"));
            // hmset merges into an existing hash, so recreating a store keeps its earlier fields.
            js.hmset(storeId.getBytes(), store);
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public List<Map> getStore(String storeId) {
        Jedis js = null;
        List<Map> lstResult = new ArrayList<>();
        try {
            js = jedisPool.getResource();
            // A missing key yields an empty map and therefore an empty list. Every field value
            // but createStore's placeholder must deserialize to a Map.
            Map<byte[], byte[]> store = js.hgetAll(storeId.getBytes());
            for (Map.Entry<byte[], byte[]> entry : store.entrySet()) {
                // The placeholder written by createStore is skipped, so a new store lists as
                // empty.
                if (!new String(entry.getKey()).equals("HHDefaultKey")) {
                    lstResult.add((Map) HttpUtils.byteArrayToObject(entry.getValue()));
                }
            }
            return lstResult;
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            // A Redis or deserialization failure gives null, whereas a missing store gives an
            // empty list. Callers must handle both.
            return null;
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public Object getStoreAttribute(String storeId, String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // A missing store or field gives null. The stored bytes are turned back into an object
            // with HttpUtils.
            byte[] byteObject = js.hget(storeId.getBytes(), key.getBytes());
            if (byteObject != null) {
                return HttpUtils.byteArrayToObject(byteObject);
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            return null;
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void setStoreAttribute(String storeId, String key, Object value) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // hset creates the hash if needed, so this works even when createStore was never
            // called.
            js.hset(storeId.getBytes(), key.getBytes(), HttpUtils.objectToByteArray(value));
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeStoreAttribute(String storeId, String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // Redis deletes a hash once its last field is removed. Errors here are not caught and
            // reach the caller.
            js.hdel(storeId.getBytes(), key.getBytes());
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeStore(String storeId) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            js.del(storeId.getBytes());
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void createSession(String sessionId) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            HashMap<byte[], byte[]> session = new HashMap();
            session.put("HHDefaultKey".getBytes(), HttpUtils.objectToByteArray("HHDefaultValue"));
            js.hmset(sessionId.getBytes(), session);
            // The TTL is in seconds, so SessionTimeout=30 gives 1800 seconds. Without it, the
            // session hash would never expire.
            js.expire(sessionId.getBytes(), sessionTimeout * 60);
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public Object getSessionAttribute(String sessionId, String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            byte[] byteObject = js.hget(sessionId.getBytes(), key.getBytes());
            if (byteObject != null) {
                return HttpUtils.byteArrayToObject(byteObject);
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            return null;
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void setSessionAttribute(String sessionId, String key, Object value) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // hset leaves the existing TTL unchanged, so setting an attribute does not extend the
            // session. If the session key is missing, this creates a hash with no TTL.
            js.hset(sessionId.getBytes(), key.getBytes(), HttpUtils.objectToByteArray(value));
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void refreshExpire(String sessionId) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // Restarts the full timeout from now. On a missing session key, expire does nothing.
            js.expire(sessionId.getBytes(), sessionTimeout * 60);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeSessionAttribute(String sessionId, String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            js.hdel(sessionId.getBytes(), key.getBytes());
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeSession(String sessionId) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            js.del(sessionId.getBytes());
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }
    // END SESSION

    @Override
    public void setCacheAttribute(String key, String value) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // Stored as a plain string with no serialization and no TTL. Reading the same key
            // through the byte[] getter would try to deserialize plain text.
            js.set(key, value);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void setCacheAttribute(byte[] key, Object value) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // The value is serialized through HttpUtils and stored without a TTL.
            js.set(key, HttpUtils.objectToByteArray(value));
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public String getCacheAttribute(String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // A missing key gives null. Connection errors are not caught.
            return js.get(key);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public Object getCacheAttribute(byte[] key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // Sends GET twice: once to test for null and once to fetch the bytes to deserialize.
            if (js.get(key) != null) {
                return HttpUtils.byteArrayToObject(js.get(key));
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error("RedisSession error: ", ex);
            return null;
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeCacheAttribute(String key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            js.del(key);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }

    @Override
    public void removeCacheAttribute(byte[] key) {
        Jedis js = null;
        try {
            js = jedisPool.getResource();
            // Deletes whatever is stored under the key. That can also be a session or store hash
            // that uses the same bytes as its id.
            js.del(key);
        } finally {
            if (js != null) {
                js.close();
            }
        }
    }
}
