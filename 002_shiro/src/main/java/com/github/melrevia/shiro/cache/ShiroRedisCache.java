/*
 * Stores Shiro cache entries in Redis as strings: put JDK-serializes the value, compresses it with
 * Snappy and Base64-encodes it, and get reverses those steps. Each key is built by filling the
 * manager-supplied format prefix with the key's short class name and an identifier, and each write
 * sets the per-cache expiry. Redis or decoding errors are logged and turned into null results
 * rather than thrown, so Shiro sees them as a miss.
 */
package com.github.melrevia.shiro.cache;

import com.github.melrevia.common.util.JsonUtils;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.Base64Utils;
import org.springframework.util.ClassUtils;
import org.xerial.snappy.Snappy;

/**
 * shiro redis缓存实现
 */
public class ShiroRedisCache<K, V> implements Cache<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(ShiroRedisCache.class);

    private RedisTemplate redisTemplate;

    /**
     * 缓存过期时间(单位：毫秒)
     */
    private long expireMillis;

    private String cacheKeyPrefix;

    /**
     * JDK serialization requires cached values to be Serializable; otherwise serialize throws, and
     * put logs the error and returns null.
     */
    private RedisSerializer<Object> objectSerializer = new JdkSerializationRedisSerializer();

    public ShiroRedisCache(RedisTemplate redisTemplate, String cacheKeyPrefix, long expireMillis) {
        this.redisTemplate = redisTemplate;
        this.cacheKeyPrefix = cacheKeyPrefix;
        this.expireMillis = expireMillis;
    }

    @Override
    public V get(K k) {
        String key = getCacheKey(k);
        try {
            ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
            String serialized = valueOperations.get(key);
            // A missing or blank stored string is treated as a cache miss.
            if (StringUtils.isBlank(serialized)) {
                return null;
            }
            // Decoding runs in the reverse order of put: Base64 to bytes, Snappy uncompress, then
            // JDK deserialize.
            byte[] decodeBytes = Base64Utils.decodeFromString(serialized);
            V value = (V) objectSerializer.deserialize(Snappy.uncompress(decodeBytes));
            if (logger.isDebugEnabled()) {
                logger.debug("ShiroRedisCache [get()] operation of key [{}] value [{}]", key, JsonUtils.toJson(value));
            }
            return value;
        } catch (Exception e) {
            logger.error("ShiroRedisCache [get()] operation failed for key [{}]", key, e);
            return null;
        }
    }

    @Override
    public V put(K k, V v) {
        String key = getCacheKey(k);
        try {
            ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
            byte[] serializeBytes = objectSerializer.serialize(v);
            byte[] compressBytes = Snappy.compress(serializeBytes);
            if (logger.isDebugEnabled()) {
                logger.debug("Compress with snappy before size [{}] after size [{}] byte", serializeBytes.length, compressBytes.length);
            }
            String encodeString = Base64Utils.encodeToString(compressBytes);
            /*存储数据并设置过期时间*/
            valueOperations.set(key, encodeString, Duration.ofMillis(expireMillis));
            if (logger.isDebugEnabled()) {
                logger.debug("ShiroRedisCache [put()] operation of key [{}] value [{}] expireMillis [{}]", key, JsonUtils.toJson(v), expireMillis);
            }
            return v;
        } catch (Exception e) {
            logger.error("ShiroRedisCache [put()] operation failed for key [{}] value [{}]", key, JsonUtils.toJson(v), e);
            return null;
        }
    }

    @Override
    public V remove(K k) {
        String key = getCacheKey(k);
        try {
            // The value is read before deleting so it can be returned; if it cannot be decoded,
            // get yields null and the key is still deleted.
            V value = get(k);
            boolean result = redisTemplate.delete(key);
            if (logger.isDebugEnabled()) {
                logger.debug("ShiroRedisCache [remove()] operation of key [{}] value [{}] result [{}]", key, JsonUtils.toJson(value), result);
            }
            return value;
        } catch (Exception e) {
            logger.error("ShiroRedisCache [remove()] operation failed for key [{}]", key, e);
            return null;
        }
    }

    @Override
    public void clear() {
        logger.warn("Do nothing the operation [clear()] of ShiroRedisCache");
    }

    @Override
    public int size() {
        logger.warn("Do nothing the operation [size()] of ShiroRedisCache");
        return 0;
    }

    @Override
    public Set<K> keys() {
        logger.warn("Do nothing the operation [keys()] of ShiroRedisCache");
        return Collections.emptySet();
    }

    @Override
    public Collection<V> values() {
        logger.warn("Do nothing the operation [values()] of ShiroRedisCache");
        return Collections.emptyList();
    }

    private String getCacheKey(K k) {
        // Example: with prefix app:authorizationCache:shiro:%s:%s and a SimplePrincipalCollection
        // whose primary principal is "alice", the key becomes
        // app:authorizationCache:shiro:SimplePrincipalCollection:alice.
        String keyClassName = ClassUtils.getShortName(k.getClass());
        if (k instanceof PrincipalCollection) {
            PrincipalCollection principalCollection = (PrincipalCollection) k;
            Object primaryPrincipal = principalCollection.getPrimaryPrincipal();
            // String principals are used as they are; any other principal is replaced by the MD5
            // hex of its toString, giving a fixed-length key segment.
            if (primaryPrincipal instanceof String) {
                return String.format(cacheKeyPrefix, keyClassName, primaryPrincipal.toString());
            }
            Md5Hash md5Hash = new Md5Hash(primaryPrincipal.toString());
            return String.format(cacheKeyPrefix, keyClassName, md5Hash.toHex());
        }
        // Other keys use their toString, so two keys of the same class with equal toString share
        // one Redis entry.
        return String.format(cacheKeyPrefix, keyClassName, k.toString());
    }

}
