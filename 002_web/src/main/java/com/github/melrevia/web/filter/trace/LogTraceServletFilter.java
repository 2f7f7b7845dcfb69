/*
 * Servlet filter that fills the SLF4J MDC before the rest of the chain runs and empties it
 * afterwards, so log lines written while handling the request carry trace data. MdcUtils sets the
 * standard trace entry, then each CustomizedTraceInfo adds its own name/value pair. Cleanup sits
 * in a finally block, so it also runs when the chain throws.
 */
package com.github.melrevia.web.filter.trace;

import com.github.melrevia.common.util.MdcUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogTraceServletFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(LogTraceServletFilter.class);
    private Collection<CustomizedTraceInfo> customizedTraceInfos;

    public LogTraceServletFilter() {
        this(Lists.newArrayList());
    }

    public LogTraceServletFilter(List<CustomizedTraceInfo> customizedTraceInfos) {
        // A null list becomes an empty collection, so the forEach calls in both helpers work
        // without null checks.
        this.customizedTraceInfos = CollectionUtils.emptyIfNull(customizedTraceInfos);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        insertIntoMdc();
        try {
            chain.doFilter(request, response);
        } finally {
            clearMdc();
        }
    }

    private void insertIntoMdc() {
        MdcUtils.setTrace();
        try {
            // value() is read on each request; if one entry throws, the entries after it are
            // skipped but the error is only logged and the request proceeds.
            customizedTraceInfos.forEach(traceInfo -> MDC.put(traceInfo.name(), traceInfo.value()));
        } catch (Exception e) {
            logger.error("Set customized traceInfo thrown exception", e);
        }
    }

    private void clearMdc() {
        MdcUtils.clearTrace();
        // Entries are removed by name() alone.
        customizedTraceInfos.forEach(traceInfo -> MDC.remove(traceInfo.name()));
    }

}
