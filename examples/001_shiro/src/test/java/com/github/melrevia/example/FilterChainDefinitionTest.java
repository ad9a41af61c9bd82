package com.github.melrevia.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The chain for every path: anon, csrf and sess, with what the properties add or leave out.
 */
class FilterChainDefinitionTest {

    @Test
    void chainTakesAdditionalDefinitionsAndLeavesCsrfOutWhenDisabled() {
        // Additional definitions go after anon and before csrf.
        assertThat(chain("--shiro.filterChainDefinition.additionalDefinitions=noSessionCreation"))
                .isEqualTo("anon,noSessionCreation,csrf,sess");
        // With csrf disabled, only anon and sess remain.
        assertThat(chain("--shiro.filterChainDefinition.csrfFilter.enabled=false")).isEqualTo("anon,sess");
    }

    private static String chain(String property) {
        // Each call boots a whole app on a free port and closes it on return.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .run("--server.port=0", property)) {
            return context.getBean(ShiroFilterChainDefinition.class).getFilterChainMap().get("/**");
        }
    }
}
