/*
 * Puts a fresh trace id into the SLF4J MDC under req.traceId and removes it again.
 */
package com.github.melrevia.common.util;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * 日志MDC工具
 */
public final class MdcUtils {

    private static final String MDC_TRACE_ID = "req.traceId";

    private MdcUtils() {
    }

    /**
     * 写入新的链路跟踪id
     */
    public static void setTrace() {
        // A random UUID without dashes, upper-cased: 32 characters from 0-9A-F.
        MDC.put(MDC_TRACE_ID, UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }

    public static void clearTrace() {
        MDC.remove(MDC_TRACE_ID);
    }

}
