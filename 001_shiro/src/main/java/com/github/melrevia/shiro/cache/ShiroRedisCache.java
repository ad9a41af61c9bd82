/*
 * Stores Shiro cache entries as separate Redis keys through Redisson buckets, each written with
 * the TTL given at construction. Every get, put and remove first turns the Shiro key into a Redis
 * key. It does this by filling the prefix format with the key's short class name and the key text,
 * then works on the bucket of that name. Redis failures in these operations are logged and
 * rethrown as Shiro's CacheException.
 */
package com.github.melrevia.shiro.cache;

import com.github.melrevia.common.util.JsonUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.apache.shiro.subject.PrincipalCollection;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class ShiroRedisCache<K, V> implements Cache<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(ShiroRedisCache.class);

    private final RedissonClient redissonClient;
    /**
     * TTL in milliseconds, applied on every put. Writing the same key again resets it.
     */
    private final long expireMillis;
    private final String cacheKeyPrefix;

    /**
     * @param cacheKeyPrefix key format filled with the key's class name and the key itself
     */
    public ShiroRedisCache(RedissonClient redissonClient, String cacheKeyPrefix, long expireMillis) {
        this.redissonClient = redissonClient;
        this.cacheKeyPrefix = cacheKeyPrefix;
        this.expireMillis = expireMillis;
    }

    @Override
    public V get(K key) {
        String cacheKey = getCacheKey(key);
        try {
            RBucket<V> rBucket = redissonClient.getBucket(cacheKey);
            // A missing key yields null, which Shiro reads as a cache miss. The existence check
            // costs one extra round trip before the read.
            if (!rBucket.isExists()) {
                return null;
            }
            V value = rBucket.get();
            // The guard ensures the value is serialized to JSON only when debug logging is
            // enabled.
            if (logger.isDebugEnabled()) {
                logger.debug("Get '{}' with cacheKey '{}'", JsonUtils.toJson(value), cacheKey);
            }
            return value;
        } catch (Exception e) {
            logger.error("Get with cacheKey '{}' thrown exception", cacheKey, e);
            throw new CacheException(e);
        }
    }

    @Override
    public V put(K key, V value) {
        String cacheKey = getCacheKey(key);
        try {
            RBucket<V> rBucket = redissonClient.getBucket(cacheKey);
            // Overwrites any earlier value. The method returns the value just written, not the
            // previous one.
            rBucket.set(value, expireMillis, TimeUnit.MILLISECONDS);
            if (logger.isDebugEnabled()) {
                logger.debug("Put '{}' with cacheKey '{}' expireMillis '{}'", JsonUtils.toJson(value), cacheKey, expireMillis);
            }
            return value;
        } catch (Exception e) {
            logger.error("Put '{}' with cacheKey '{}' expireMillis '{}' thrown exception", JsonUtils.toJson(value), cacheKey, expireMillis, e);
            throw new CacheException(e);
        }
    }

    @Override
    public V remove(K key) {
        String cacheKey = getCacheKey(key);
        try {
            RBucket<V> rBucket = redissonClient.getBucket(cacheKey);
            // The value is read before the delete so it can be returned. It is null when the key
            // did not exist.
            V value = rBucket.get();
            boolean result = rBucket.delete();
            if (logger.isDebugEnabled()) {
                logger.debug("Remove '{}' with cacheKey '{}' result '{}'", JsonUtils.toJson(value), cacheKey, result);
            }
            return value;
        } catch (Exception e) {
            logger.error("Remove with cacheKey '{}' thrown exception", cacheKey, e);
            throw new CacheException(e);
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Set<K> keys() {
        return Collections.emptySet();
    }

    @Override
    public Collection<V> values() {
        return Collections.emptyList();
    }

    private String getCacheKey(K key) {
        // key must be non-null, because getClass is called on it. The short name drops the
        // package, so a SimplePrincipalCollection key contributes just SimplePrincipalCollection.
        String keyClassName = ClassUtils.getShortName(key.getClass());
        if (key instanceof PrincipalCollection) {
            // PrincipalCollection key
            PrincipalCollection principalCollection = (PrincipalCollection) key;
            Object primaryPrincipal = principalCollection.getPrimaryPrincipal();
            if (primaryPrincipal instanceof String) {
                // Example: prefix "app:authz:shiro:%s:%s" with a SimplePrincipalCollection whose
                // primary principal is "user1" gives
                // "app:authz:shiro:SimplePrincipalCollection:user1". The same principal therefore
                // maps to the same entry across sessions.
                return String.format(cacheKeyPrefix, keyClassName, primaryPrincipal);
            }
            // Non-String principals are replaced by the MD5 hex of the principal's text, a fixed
            // 32-character value.
            Md5Hash md5Hash = new Md5Hash(primaryPrincipal.toString());
            return String.format(cacheKeyPrefix, keyClassName, md5Hash.toHex());
        } else {
            // Other keys use their toString, so two keys of one class with equal text share one
            // Redis entry.
            return String.format(cacheKeyPrefix, keyClassName, key);
        }
    }

}
