package com.github.melrevia.shiro;

import com.github.melrevia.shiro.authz.interceptor.PreAuthorizationAttributeSourceAdvisor;
import com.github.melrevia.shiro.cache.ShiroRedisCacheManager;
import com.github.melrevia.shiro.csrf.CsrfFilter;
import com.github.melrevia.shiro.realm.SimpleJdbcRealm;
import com.github.melrevia.shiro.session.RedisSessionDAO;
import com.github.melrevia.shiro.session.SessionHolderCleanupFilter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自定义配置自动装配
 */
@Configuration
@AutoConfigureAfter(ShiroAutoConfiguration.class)
@ComponentScan(basePackages = {"com.github.melrevia.shiro"})
@ConditionalOnProperty(name = "shiro.web.enabled", matchIfMissing = true)
public class ShiroCustomizedAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ShiroCustomizedAutoConfiguration.class);

    // Falls back to ShiroRedisCacheManager.DEFAULT_CACHE_EXPIRE_MILLIS when the property is
    // absent.
    @Value("#{ @environment['shiro.cacheManager.expireMillis'] ?: T(com.github.melrevia.shiro.cache.ShiroRedisCacheManager).DEFAULT_CACHE_EXPIRE_MILLIS }")
    private long cacheExpireMillis;

    // This placeholder has no default, so startup fails when spring.application.name is unset. The
    // value is passed to the cache manager.
    @Value("${spring.application.name}")
    private String appName;

    // The three query properties default to an empty string. A blank value leaves the realm's own
    // query in place.
    @Value("${shiro.realm.simpleJdbcRealm.authenticationQuery:}")
    private String authenticationQuery;

    @Value("${shiro.realm.simpleJdbcRealm.userRolesQuery:}")
    private String userRolesQuery;

    @Value("${shiro.realm.simpleJdbcRealm.permissionsQuery:}")
    private String permissionsQuery;

    @Value("${shiro.filterChainDefinition.additionalDefinitions:}")
    private String additionalDefinitions;

    @Bean
    @ConditionalOnProperty(prefix = "shiro.realm.simpleJdbcRealm", value = "enabled", matchIfMissing = true)
    public Realm realm(DataSource dataSource, CredentialsMatcher credentialsMatcher) {
        // Uses SaltStyle.COLUMN, so the authentication query must return the salt as a second
        // column next to the password hash. The credentials matcher then applies that salt.
        JdbcRealm jdbcRealm = new SimpleJdbcRealm();
        jdbcRealm.setDataSource(dataSource);
        jdbcRealm.setCredentialsMatcher(credentialsMatcher);
        jdbcRealm.setSaltStyle(JdbcRealm.SaltStyle.COLUMN);
        // Without permission lookup, JdbcRealm resolves roles but never runs the permissions
        // query.
        jdbcRealm.setPermissionsLookupEnabled(true);
        if (StringUtils.isNotBlank(authenticationQuery)) {
            jdbcRealm.setAuthenticationQuery(authenticationQuery);
        }
        if (StringUtils.isNotBlank(userRolesQuery)) {
            jdbcRealm.setUserRolesQuery(userRolesQuery);
        }
        if (StringUtils.isNotBlank(permissionsQuery)) {
            jdbcRealm.setPermissionsQuery(permissionsQuery);
        }
        // Caches authorization and authentication info for each principal. The
        // shiroRedisCacheManager bean can back these caches.
        jdbcRealm.setAuthorizationCachingEnabled(true);
        jdbcRealm.setAuthenticationCachingEnabled(true);
        logger.info("Creating shared instance of singleton bean 'simpleJdbcRealm'");
        return jdbcRealm;
    }

    @Bean
    @ConditionalOnProperty(prefix = "shiro.cacheManager.redisCacheManager", value = "enabled", matchIfMissing = true)
    public CacheManager shiroRedisCacheManager(RedissonClient redissonClient) {
        logger.info("Creating shared instance of singleton bean 'shiroRedisCacheManager'");
        return new ShiroRedisCacheManager(redissonClient, appName, cacheExpireMillis);
    }

    @Bean
    @ConditionalOnProperty(prefix = "shiro.session.redisSessionDAO", value = "enabled", matchIfMissing = true)
    public RedisSessionDAO sessionDAO(RedissonClient redissonClient) {
        logger.info("Creating shared instance of singleton bean 'redisSessionDAO'");
        return new RedisSessionDAO(redissonClient);
    }

    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition(ApplicationContext applicationContext) {
        // A LinkedHashSet keeps insertion order, so "anon" always comes first, and duplicate names
        // are added only once.
        Set<String> filters = Sets.newLinkedHashSet();
        filters.add("anon");
        // A null or empty property adds nothing, since splitting "" gives an empty array.
        Optional.ofNullable(additionalDefinitions)
                .map(s -> StringUtils.split(s, ","))
                .map(Lists::newArrayList)
                .ifPresent(filters::addAll);
        // Adds the bean name of each CsrfFilter and SessionHolderCleanupFilter bean that exists.
        // When the CSRF filter is disabled, its name is left out.
        Stream.of(CsrfFilter.class, SessionHolderCleanupFilter.class)
                .map(applicationContext::getBeanNamesForType)
                .filter(ArrayUtils::isNotEmpty)
                .flatMap(Stream::of).forEach(filters::add);
        String pathDefinition = String.join(",", filters);
        DefaultShiroFilterChainDefinition shiroFilterChainDefinition = new DefaultShiroFilterChainDefinition();
        shiroFilterChainDefinition.addPathDefinition("/**", pathDefinition);
        logger.info("DefaultShiroFilterChainDefinition add PathDefinition with '{}'", pathDefinition);
        return shiroFilterChainDefinition;
    }

    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator = new DefaultAdvisorAutoProxyCreator();
        // Forces CGLIB subclass proxies, so classes without interfaces, such as controllers, can
        // still be advised.
        defaultAdvisorAutoProxyCreator.setProxyTargetClass(true);
        return defaultAdvisorAutoProxyCreator;
    }

    @Bean
    @ConditionalOnProperty(prefix = "shiro.authorizationAttributeSourceAdvisor", value = "enabled")
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(org.apache.shiro.mgt.SecurityManager securityManager) {
        AuthorizationAttributeSourceAdvisor advisor = new PreAuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        logger.info("Creating shared instance of singleton bean 'authorizationAttributeSourceAdvisor'");
        return advisor;
    }

}
