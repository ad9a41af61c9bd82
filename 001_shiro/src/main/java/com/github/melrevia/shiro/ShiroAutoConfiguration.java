package com.github.melrevia.shiro;

import com.github.melrevia.shiro.captcha.CaptchaFilter;
import com.github.melrevia.shiro.captcha.DefaultCaptchaManager;
import com.github.melrevia.shiro.csrf.CsrfFilter;
import com.github.melrevia.shiro.session.SessionHolderCleanupFilter;

import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自定义配置自动装配
 *
 */
@Configuration
public class ShiroAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ShiroAutoConfiguration.class);

    /**
     * If the property is absent, the SpEL Elvis operator falls back to the MD5 algorithm name.
     */
    @Value("#{ @environment['shiro.hashedCredentialsMatcher.hashAlgorithmName'] ?: T(org.apache.shiro.crypto.hash.Md5Hash).ALGORITHM_NAME }")
    private String hashAlgorithmName;

    /**
     * Defaults to 3 hashing rounds. Stored password hashes must have been produced with the same
     * count.
     */
    @Value("${shiro.hashedCredentialsMatcher.hashIterations:3}")
    private int hashIterations;

    /**
     * 构建 HashedCredentialsMatcher
     */
    @Bean
    public HashedCredentialsMatcher credentialsMatcher() {
        HashedCredentialsMatcher credentialsMatcher = new HashedCredentialsMatcher();
        credentialsMatcher.setHashAlgorithmName(hashAlgorithmName);
        credentialsMatcher.setHashIterations(hashIterations);
        // Stored hashes are read as hex strings rather than Base64, so the password column must
        // hold hex.
        credentialsMatcher.setStoredCredentialsHexEncoded(true);
        return credentialsMatcher;
    }

    /**
     * 防跨站请求伪造过滤器
     */
    @Bean(name = "csrf")
    @ConditionalOnProperty(prefix = "shiro.filterChainDefinition.csrfFilter", value = "enabled", matchIfMissing = true)
    public CsrfFilter csrfFilter() {
        // Created unless shiro.filterChainDefinition.csrfFilter.enabled is set to false. The bean
        // name "csrf" becomes the filter's name in the Shiro chain.
        logger.info("Creating shared instance of singleton bean 'csrfFilter'");
        return new CsrfFilter();
    }

    /**
     * 清理SessionHolder过滤器
     */
    @Bean(name = "sess")
    public SessionHolderCleanupFilter sessionHolderCleanupFilter() {
        return new SessionHolderCleanupFilter();
    }

    /**
     * An application can replace this by defining its own DefaultCaptchaManager bean.
     */
    @Bean
    @ConditionalOnMissingBean
    public DefaultCaptchaManager captchaManager(RedissonClient redissonClient) {
        return new DefaultCaptchaManager(redissonClient);
    }

    /**
     * The captcha filter is registered as a plain servlet filter, outside the Shiro chain. It
     * receives the manager bean above.
     */
    @Bean
    @ConditionalOnMissingBean
    public FilterRegistrationBean<CaptchaFilter> captchaFilter(DefaultCaptchaManager captchaManager) {
        FilterRegistrationBean<CaptchaFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new CaptchaFilter(captchaManager));
        // Only requests to "/captcha" pass through this filter.
        registration.addUrlPatterns("/captcha");
        registration.setName("captchaFilter");
        registration.setEnabled(Boolean.TRUE);
        registration.setAsyncSupported(Boolean.TRUE);
        return registration;
    }
}
