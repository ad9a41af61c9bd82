/*
 * Provides Shiro with one Redis-backed cache per requested name. All caches share one Redisson
 * client and one TTL. The name scopes the keys, and each call builds a new ShiroRedisCache object
 * over the same key space.
 */
package com.github.melrevia.shiro.cache;

import java.time.Duration;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each cache name has its own key space, appName:<cache name>:shiro:<key class>:<key>.
 */
public class ShiroRedisCacheManager implements CacheManager {

    private static final Logger logger = LoggerFactory.getLogger(ShiroRedisCacheManager.class);

    /**
     * 30 分钟
     */
    public static final long DEFAULT_CACHE_EXPIRE_MILLIS = Duration.ofMinutes(30).toMillis();

    /**
     * ShiroRedisCache fills the two %s slots with the key's short class name and the key.
     */
    private static final String DEFAULT_CACHE_KEY_PREFIX = "shiro:%s:%s";

    private final RedissonClient redissonClient;
    private final long expireMillis;
    private final String appName;

    public ShiroRedisCacheManager(RedissonClient redissonClient, String appName, long expireMillis) {
        this.redissonClient = redissonClient;
        this.appName = appName;
        this.expireMillis = expireMillis;
    }

    /**
     * Uses DEFAULT_CACHE_EXPIRE_MILLIS, which is 1,800,000 ms.
     */
    public ShiroRedisCacheManager(RedissonClient redissonClient, String appName) {
        this(redissonClient, appName, DEFAULT_CACHE_EXPIRE_MILLIS);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        // Example: appName "app" and name "authorizationCache" give
        // "app:authorizationCache:shiro:%s:%s".
        String cacheKeyPrefix = appName + ":" + name + ":" + DEFAULT_CACHE_KEY_PREFIX;
        return new ShiroRedisCache<>(redissonClient, cacheKeyPrefix, expireMillis);
    }
}
