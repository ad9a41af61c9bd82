/*
 * Keeps captcha answers in Redis as expiring string values, checks them case-insensitively and
 * removes them after a correct answer.
 */
package com.github.melrevia.shiro.captcha;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public class RedisCaptchaStore implements CaptchaStore {
    private RedisTemplate redisTemplate;

    public RedisCaptchaStore(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void save(String key, String captcha, Long timeMillis) {
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        // 过期时间
        valueOperations.set(key, captcha, Duration.ofMillis(timeMillis));
    }

    @Override
    public boolean validate(String key, String expected) {
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        // Case is ignored, so ab12c matches AB12C; a missing or expired key reads as null and
        // fails against any non-null answer.
        boolean isEquals = StringUtils.equalsIgnoreCase(valueOperations.get(key), expected);

        if (isEquals) {
            // Deleting only on a match makes a correct answer single-use, while wrong guesses
            // leave it in place until its TTL.
            redisTemplate.delete(key);
        }
        return isEquals;
    }
}
