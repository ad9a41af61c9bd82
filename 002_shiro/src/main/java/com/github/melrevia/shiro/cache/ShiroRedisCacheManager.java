/*
 * Hands out ShiroRedisCache instances that share one RedisTemplate and expiry, each with a key
 * prefix built from the application name and the cache name.
 */
package com.github.melrevia.shiro.cache;

import java.time.Duration;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * shiro redis缓存管理器
 */
public class ShiroRedisCacheManager implements CacheManager {

    private static final Logger logger = LoggerFactory.getLogger(ShiroRedisCacheManager.class);

    /**
     * 默认缓存过期时间(单位：毫秒)(30分钟)
     */
    public static final long DEFAULT_CACHE_EXPIRE_MILLIS = Duration.ofMinutes(30).toMillis();

    private static final String DEFAULT_CACHE_KEY_PREFIX = "shiro:%s:%s";

    private RedisTemplate redisTemplate;

    private long expireMillis;

    private String appName;

    public ShiroRedisCacheManager(RedisTemplate redisTemplate, String appName, long expireMillis) {
        this.redisTemplate = redisTemplate;
        this.appName = appName;
        // A zero or negative expiry falls back to 30 minutes, so every entry is written with a
        // positive TTL.
        this.expireMillis = expireMillis <= 0 ? DEFAULT_CACHE_EXPIRE_MILLIS : expireMillis;
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        // Nothing is kept between calls, so each getCache returns a new instance. For appName app
        // and name authc the prefix is app:authc:shiro:%s:%s, whose two %s slots ShiroRedisCache
        // fills.
        StringBuilder cacheKeyPrefix = new StringBuilder();
        cacheKeyPrefix.append(appName);
        cacheKeyPrefix.append(":");
        cacheKeyPrefix.append(name);
        cacheKeyPrefix.append(":");
        cacheKeyPrefix.append(DEFAULT_CACHE_KEY_PREFIX);
        return new ShiroRedisCache<>(redisTemplate, cacheKeyPrefix.toString(), expireMillis);
    }

}
