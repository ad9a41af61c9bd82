/*
 * Tests part 002's CsrfFilter, which refuses a failed check by returning false with status 403
 * instead of throwing. The cookie here is "XSRF-TOKEN"; the header and the parameter match part
 * 001.
 */
package com.github.melrevia.shiro.csrf;

import static org.assertj.core.api.Assertions.assertThat;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The CSRF token rules: a forged cookie replaced by a new token, and the parameter in place of the header.
 */
class CsrfFilterTest {

    @Test
    void forgedCookieGetsANewTokenAndItsPostIsRefused() throws Exception {
        String forged = "forged-00";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setCookies(new Cookie("XSRF-TOKEN", forged));
        request.addHeader("X-CSRF-TOKEN", forged);
        MockHttpServletResponse response = new MockHttpServletResponse();

        // AccessControlFilter's onPreHandle calls onAccessDenied when isAccessAllowed is false.
        // That sets 403 and returns false.
        assertThat(new CsrfFilter().onPreHandle(request, response, null)).isFalse();
        assertThat(response.getStatus()).isEqualTo(403);
        // The replacement cookie is written even though the request is refused.
        String newToken = response.getCookie("XSRF-TOKEN").getValue();
        assertThat(newToken).isNotEqualTo(forged);
        assertThat(((CsrfToken) request.getAttribute("_csrf")).getToken()).isEqualTo(newToken);
    }

    @Test
    void postPassesWithTheTokenAsParameter() throws Exception {
        // A separate repository instance made this token, so validity does not depend on the
        // filter's own instance.
        String token = new CookieCsrfTokenRepository().generateToken(new MockHttpServletRequest()).getToken();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setCookies(new Cookie("XSRF-TOKEN", token));
        request.addParameter("_csrf", token);
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertThat(new CsrfFilter().onPreHandle(request, response, null)).isTrue();
        // The valid cookie is kept and no new one is set.
        assertThat(response.getCookie("XSRF-TOKEN")).isNull();
    }
}
