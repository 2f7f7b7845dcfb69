/*
 * Servlet filter that hands each request down the chain inside a wrapper, which HTML-escapes
 * whatever is read through getParameter, getParameterValues or getHeader. Escaping is done on each
 * read and leaves the wrapped request unchanged, so <script> reaches readers as &lt;script&gt;.
 */
package com.github.melrevia.web.filter.xss;

import java.io.IOException;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.web.util.HtmlUtils;

/**
 * 请求参数xss过滤器，参数值及请求头html转义
 */
public class HttpServletRequestXssFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast requires an HTTP request; any other ServletRequest fails with
        // ClassCastException.
        chain.doFilter(new XssRequestWrapper((HttpServletRequest) request), response);
    }

    static class XssRequestWrapper extends HttpServletRequestWrapper {

        XssRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            return escape(super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            String[] values = super.getParameterValues(name);
            // A missing parameter stays null, which keeps absent apart from empty. Otherwise each
            // value is escaped into a new array.
            return values == null ? null : Stream.of(values).map(XssRequestWrapper::escape).toArray(String[]::new);
        }

        @Override
        public String getHeader(String name) {
            return escape(super.getHeader(name));
        }

        private static String escape(String value) {
            return value == null ? null : HtmlUtils.htmlEscape(value);
        }
    }

}
