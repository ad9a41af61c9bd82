/*
 * Exercises CookieCsrfTokenRepository and CsrfFilter with Spring's mock servlet objects. The
 * cookie is "C-XSRF-TOKEN", the parameter "_csrf" and the header "X-CSRF-TOKEN". onPreHandle is
 * called directly, which runs the filter's isAccessAllowed.
 */
package com.github.melrevia.shiro.csrf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.melrevia.shiro.csrf.exception.InvalidCsrfTokenException;
import com.github.melrevia.shiro.csrf.repository.CookieCsrfTokenRepository;
import com.github.melrevia.shiro.csrf.token.CsrfToken;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The CSRF token rules: the cookie's check, the parameter in place of the header, and a forged
 * cookie replaced by a new token.
 */
class CsrfFilterTest {

    private final CookieCsrfTokenRepository repository = new CookieCsrfTokenRepository();

    @Test
    void repositoryLoadsItsOwnTokenAndRefusesAForgedOne() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // No cookie at all gives null, not an exception.
        assertThat(repository.loadToken(request)).isNull();

        // generateToken does not save anything, yet the token loads from the cookie alone. Its
        // check therefore needs no state kept from an earlier save.
        String token = repository.generateToken(request).getToken();
        request.setCookies(new Cookie("C-XSRF-TOKEN", token));
        assertThat(repository.loadToken(request).getToken()).isEqualTo(token);

        // Changing only the first character, at the same length, is enough to fail the check.
        String forged = "A" + token.substring(1);
        request.setCookies(new Cookie("C-XSRF-TOKEN", forged));
        assertThatThrownBy(() -> repository.loadToken(request)).isInstanceOf(InvalidCsrfTokenException.class);
    }

    @Test
    void postPassesWithTheTokenAsParameter() throws Exception {
        // Generated against a different request, so the token is valid independent of the request
        // it came from.
        String token = repository.generateToken(new MockHttpServletRequest()).getToken();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setCookies(new Cookie("C-XSRF-TOKEN", token));
        // No header is sent, so the filter falls back to the parameter.
        request.addParameter("_csrf", token);
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertThat(new CsrfFilter().onPreHandle(request, response, null)).isTrue();
        assertThat(((CsrfToken) request.getAttribute(CsrfToken.class.getName())).getToken()).isEqualTo(token);
        // The cookie was valid, so no replacement cookie is written.
        assertThat(response.getCookie("C-XSRF-TOKEN")).isNull();
    }

    @Test
    void forgedCookieGetsANewTokenAndItsPostIsRefused() {
        // This value fails the repository's check, so the filter treats it as missing and
        // generates a new token. The header still carries the forged value, so the comparison
        // fails and the filter throws.
        String forged = "forged-00";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setCookies(new Cookie("C-XSRF-TOKEN", forged));
        request.addHeader("X-CSRF-TOKEN", forged);
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertThatThrownBy(() -> new CsrfFilter().onPreHandle(request, response, null))
                .isInstanceOf(InvalidCsrfTokenException.class);
        // The new cookie was added before the exception, so the refused client still receives a
        // usable token.
        String newToken = response.getCookie("C-XSRF-TOKEN").getValue();
        assertThat(newToken).isNotEqualTo(forged);
        // The attribute under the parameter name holds the new token, not the forged one.
        assertThat(((CsrfToken) request.getAttribute("_csrf")).getToken()).isEqualTo(newToken);
    }
}
