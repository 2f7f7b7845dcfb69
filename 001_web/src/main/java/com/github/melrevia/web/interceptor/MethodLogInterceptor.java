package com.github.melrevia.web.interceptor;

import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.util.ObjectUtils;

import java.util.UUID;

import org.apache.commons.lang3.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 方法日志拦截器
 */
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class MethodLogInterceptor extends AbstractInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(MethodLogInterceptor.class);

    private static final String MDC_TRACE_ID = "req.traceId";

    public static final long DEFAULT_TIME_THRESHOLD_MILLIS = 1000L;

    @Value("#{ @environment['method.execution.timeWarnSwitchMillis'] ?: T(com.github.melrevia.web.interceptor.MethodLogInterceptor).DEFAULT_TIME_THRESHOLD_MILLIS }")
    private long timeWarnSwitchMillis;

    @Value("#{ @environment['method.execution.isLogArgsAndReturn'] ?: false }")
    private boolean isLogArgsAndReturn;

    @Override
    @Around(value = "within(@org.springframework.web.bind.annotation.RestController *)")
    public Object invoke(ProceedingJoinPoint joinPoint) throws Throwable {
        String method = joinPoint.getSignature().toString().replace(" ", "_");
        String args = ObjectUtils.toString(filterArgs(joinPoint.getArgs()));
        try {
            MDC.put(MDC_TRACE_ID, getSerialNo());
            StopWatch watcher = new StopWatch();
            watcher.start();
            Object result = joinPoint.proceed();
            watcher.stop();
            if (watcher.getTime() > timeWarnSwitchMillis) {
                logger.info("Warn! method [{}] execution time over threshold, args [{}] time [{}] millis", method, args, watcher.getTime());
            }
            if (isLogArgsAndReturn) {
                logger.info("Log intercept method [{}] args [{}] return [{}]", method, args, JsonUtils.toJson(result));
            }
            return result;
        } catch (Exception e) {
            logger.error("Log intercept method [{}] args [{}] error", method, args);
            throw e;
        } finally {
            MDC.remove(MDC_TRACE_ID);
        }
    }

    private String getSerialNo() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

}
