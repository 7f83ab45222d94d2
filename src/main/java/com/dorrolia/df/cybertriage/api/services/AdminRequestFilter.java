/*
 * Servlet filter that blocks requests to the service-shutdown endpoint unless they come from a
 * loopback address, and passes every other request down the chain unchanged. A rejected request is
 * logged and gets a 401 response carrying a plain-text message.
 */
package com.dorrolia.df.cybertriage.api.services;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter class for admin requests to check the request is originated from
 * authorized IP
 *
 */
@Provider
public class AdminRequestFilter implements Filter {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Holds the loopback addresses in the lowercase form that the remote address is compared
     * against.
     */
    private final Set<String> ALLOWED_ADDRS_LIST = new HashSet<>();

    private final String unauthorizedIpAddressMessage = "CONNECTION REFUSED: Unauthorized IP address: ";

    public AdminRequestFilter() {
        // Initialize the localhost IP addresses for IPv6 and IPv4
        ALLOWED_ADDRS_LIST.add("0:0:0:0:0:0:0:1");
        ALLOWED_ADDRS_LIST.add("127.0.0.1");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        String ipAddress = servletRequest.getRemoteAddr();

        // Refuse shutdown requests originating from an IP address other than localhost
        if (servletRequest instanceof HttpServletRequest) {
            // Normalizes the URL before matching: lowercase it, drop ';' path parameters up to the
            // next slash, then drop trailing slashes. For example,
            // '/API/Admin/Service-Shutdown;jsessionid=x/' becomes a URL ending in
            // '/service-shutdown'.
            String url = ((HttpServletRequest) servletRequest).getRequestURL().toString()
                    .toLowerCase(Locale.ENGLISH).replaceAll(";[^/]*", "").replaceAll("/+$", "");
            if (url.endsWith("/service-shutdown")
                    && !ALLOWED_ADDRS_LIST.contains(ipAddress.toLowerCase(Locale.ENGLISH))) {
                LOGGER.error(unauthorizedIpAddressMessage + ipAddress);
                setUnauthorizedHttpServletResponse(servletResponse, unauthorizedIpAddressMessage + ipAddress);
                return;
            }
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Writes the 401 body and closes the writer, which commits the response so nothing further is
     * added to it. The cast needs an HTTP response, and doFilter calls this only after confirming
     * the request is HTTP.
     */
    public void setUnauthorizedHttpServletResponse(ServletResponse servletResponse, String message) throws IOException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.getWriter().write(message);
        response.getWriter().flush();
        response.getWriter().close();
    }
}
