/*
 * Around advice on every method of classes annotated as Controller or RestController. It logs the
 * call's filtered arguments, and it also logs the return value when this is enabled globally or
 * per method. It notes calls slower than a configurable threshold. On an exception it logs the
 * method and arguments at error level and rethrows, with no timing or return log. Its
 * highest-precedence order places it outside other ordered aspects, so the measured time includes
 * them.
 */
package com.github.melrevia.web.interceptor;

import com.github.melrevia.web.interceptor.annotation.EnableReturnLog;

import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.commons.lang3.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * @program melrevia
 * @description web请求切面, 当方法有@EnableReturnLog注解或开启isLogReturn时记录返回值到info日志
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
@SuppressWarnings({"NullableProblems"})
public class MethodLogInterceptor extends AbstractInterceptor {

    private final static Logger logger = LoggerFactory.getLogger(MethodLogInterceptor.class);

    public final static long DEFAULT_TIME_THRESHOLD_MILLIS = 3000L;

    // Falls back to 3000 when the property is absent; the check below is strict, so a 3000 ms call
    // is not reported and a 3001 ms call is.
    @Value("#{ @environment['method.execution.timeWarnSwitchMillis'] ?: T(com.github.melrevia.web.interceptor.MethodLogInterceptor).DEFAULT_TIME_THRESHOLD_MILLIS }")
    private long timeWarnSwitchMillis;

    @Value("#{ @environment['method.execution.isLogReturn'] ?: false }")
    private boolean isLogReturn;

    @Override
    @Around("within(@org.springframework.web.bind.annotation.RestController *) " +
            "|| within(@org.springframework.stereotype.Controller *)")
    public Object invoke(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String method = methodSignature.toShortString();
        // Arguments are turned into a string before proceed, so the log shows their state on
        // entry, not after the method changed them.
        String args = argsToString(joinPoint.getArgs());
        try {
            StopWatch watcher = new StopWatch();
            watcher.start();
            Object result = joinPoint.proceed();
            watcher.stop();

            Method target = methodSignature.getMethod();
            Optional<EnableReturnLog> annotation = Optional.ofNullable(target.getAnnotation(EnableReturnLog.class));

            // Either switch is enough; with both off, the result is never turned into a string.
            if (isLogReturn || annotation.isPresent())
                logger.info("Intercepted method '{}' args '{}' return '{}'", method, args, resultToString(result));
            else
                logger.info("Intercepted method '{}' args '{}'", method, args);

            if (watcher.getTime() > timeWarnSwitchMillis)
                logger.info("Intercepted method '{}' execution time '{}' millis", method, watcher.getTime());
            return result;
        } catch (Exception e) {
            logger.error("Intercepted method '{}' thrown exception args '{}'", method, args);
            throw e;
        }
    }
}
