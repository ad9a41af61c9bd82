/*
 * Sets up the Shiro security stack for a Spring Boot application. A hashed credentials matcher
 * feeds a JDBC realm; a Redis-backed cache manager and session DAO are provided; and a filter
 * chain lets every path through anonymously but runs the csrf filter. Captcha beans are built
 * store first, then manager, then servlet filter. Property values are injected into fields before
 * the bean methods use them, and each Redis-based bean takes a RedisTemplate from the context, so
 * this configuration is ordered after RedisAutoConfiguration.
 */
package com.github.melrevia.shiro;

import com.github.melrevia.redis.RedisAutoConfiguration;
import com.github.melrevia.shiro.cache.ShiroRedisCacheManager;
import com.github.melrevia.shiro.captcha.CaptchaStore;
import com.github.melrevia.shiro.captcha.DefaultCaptchaManager;
import com.github.melrevia.shiro.captcha.JCaptchaFilter;
import com.github.melrevia.shiro.captcha.RedisCaptchaStore;
import com.github.melrevia.shiro.csrf.CsrfFilter;
import com.github.melrevia.shiro.realm.SimpleJdbcRealm;
import com.github.melrevia.shiro.session.RedisSessionDAO;

import javax.sql.DataSource;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * shiro配置类
 */
@Configuration
@ComponentScan(basePackages = "com.github.melrevia.shiro")
@AutoConfigureAfter(RedisAutoConfiguration.class)
public class ShiroAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ShiroAutoConfiguration.class);

    /**
     * 匹配密码校验hash 算法
     */
    @Value("#{ @environment['shiro.hashedCredentialsMatcher.hashAlgorithmName'] ?: T(org.apache.shiro.crypto.hash.Md5Hash).ALGORITHM_NAME }")
    private String hashAlgorithmName;

    /**
     * 密码加密叠加次数
     */
    @Value("${shiro.hashedCredentialsMatcher.hashIterations:3}")
    private int hashIterations;

    /**
     * 认证，授权缓存过期时间
     */
    @Value("#{ @environment['shiro.cacheManager.expireMillis'] ?: T(com.github.melrevia.shiro.cache.ShiroRedisCacheManager).DEFAULT_CACHE_EXPIRE_MILLIS }")
    private long cacheExpireMillis;

    /**
     * 应用名称
     */
    @Value("${spring.application.name}")
    private String appName;

    /**
     * shiro 密码校验匹配器
     */
    @Bean
    public HashedCredentialsMatcher credentialsMatcher() {
        HashedCredentialsMatcher credentialsMatcher = new HashedCredentialsMatcher();
        // The algorithm name comes from shiro.hashedCredentialsMatcher.hashAlgorithmName. The SpEL
        // elvis falls back to Md5Hash.ALGORITHM_NAME when that property is absent, and the
        // iteration count defaults to 3.
        credentialsMatcher.setHashAlgorithmName(hashAlgorithmName);
        credentialsMatcher.setHashIterations(hashIterations);
        // Stored password hashes are compared as hex strings, so the database column must hold
        // hex-encoded digests, not Base64.
        credentialsMatcher.setStoredCredentialsHexEncoded(Boolean.TRUE);
        return credentialsMatcher;
    }

    /**
     * 基于JDBC的Realm
     *
     * @param dataSource         shiro sql数据源
     * @param credentialsMatcher shiro 密码校验匹配器
     */
    @Bean
    public Realm realm(DataSource dataSource, CredentialsMatcher credentialsMatcher) {
        JdbcRealm jdbcRealm = new SimpleJdbcRealm();
        jdbcRealm.setDataSource(dataSource);
        // SaltStyle.COLUMN makes JdbcRealm read the salt from the authentication query result, so
        // that query must return the salt alongside the password hash.
        jdbcRealm.setSaltStyle(JdbcRealm.SaltStyle.COLUMN);

        // With permission lookup on, the realm also loads permissions for the user's roles instead
        // of roles only.
        jdbcRealm.setPermissionsLookupEnabled(true);
        jdbcRealm.setCredentialsMatcher(credentialsMatcher);
        // Both kinds of info are cached, so password or role changes in the database may not be
        // seen until the cached entry expires or is removed.
        jdbcRealm.setAuthorizationCachingEnabled(true);
        jdbcRealm.setAuthenticationCachingEnabled(true);

        return jdbcRealm;
    }

    /**
     * 开启shiro aop注解支持.
     * 使用代理方式;所以需要开启代码支持;
     *
     * @return 默认此功能实现类
     */
    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator = new DefaultAdvisorAutoProxyCreator();
        // Class-based proxies let Shiro's annotations apply to beans that implement no interface,
        // such as controllers.
        defaultAdvisorAutoProxyCreator.setProxyTargetClass(true);
        return defaultAdvisorAutoProxyCreator;
    }

    /**
     * shiro缓存管理器
     */
    @Bean
    public CacheManager shiroRedisCacheManager(RedisTemplate redisTemplate) {
        // appName becomes the first segment of every cache key, and the manager replaces a
        // non-positive expiry with its 30-minute default.
        return new ShiroRedisCacheManager(redisTemplate, appName, cacheExpireMillis);
    }

    /**
     * 会话Dao
     */
    @Bean
    public RedisSessionDAO sessionDAO(RedisTemplate redisTemplate) {
        return new RedisSessionDAO(redisTemplate);
    }

    /**
     * shiro拦截器链定义
     */
    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition() {
        DefaultShiroFilterChainDefinition shiroFilterChainDefinition = new DefaultShiroFilterChainDefinition();
        // Every path is open to anonymous users and then passes through the filter named csrf,
        // which matches the bean name given to csrfFilter below.
        shiroFilterChainDefinition.addPathDefinition("/**", "anon, csrf");
        return shiroFilterChainDefinition;
    }

    /**
     * csrf过滤器，防止csrf跨域攻击
     */
    @Bean(name = "csrf")
    @ConditionalOnMissingBean(name = "csrf")
    public CsrfFilter csrfFilter() {
        // The name-based condition lets an application replace this filter by declaring its own
        // bean called csrf.
        return new CsrfFilter();
    }

    /**
     * 验证码管理器
     */
    @Bean
    @ConditionalOnMissingBean
    public DefaultCaptchaManager captchaManager(CaptchaStore captchaStore) {
        // Manager and store are both conditional, so an application can supply its own store and
        // still get the default manager built around it.
        return new DefaultCaptchaManager(captchaStore);
    }

    /**
     * CaptchaStore 验证码数据存储
     */
    @Bean
    @ConditionalOnMissingBean
    public CaptchaStore captchaStore(RedisTemplate redisTemplate) {
        return new RedisCaptchaStore(redisTemplate);
    }

    /**
     * 验证码过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public FilterRegistrationBean jCaptchaFilter(DefaultCaptchaManager captchaManager) {
        FilterRegistrationBean<JCaptchaFilter> registration = new FilterRegistrationBean();
        registration.setFilter(new JCaptchaFilter(captchaManager));
        // Registered as a plain servlet filter on /jCaptcha only, outside the Shiro chain above;
        // async support lets it run on async-dispatched requests too.
        registration.addUrlPatterns("/jCaptcha");
        registration.setEnabled(Boolean.TRUE);
        registration.setName("JCaptchaFilter");
        registration.setAsyncSupported(Boolean.TRUE);
        return registration;
    }

}
