/*
 * Wraps each method annotated with Idempotent in a Redisson distributed lock, so a second call
 * with the same key is refused while the first is still running. The annotation's two strings are
 * evaluated as SpEL against the call's arguments to get the lock key and the lease time. The lock
 * is then taken without waiting and the method proceeds. Afterwards the lock is released, but only
 * if this thread still holds it.
 */
package com.github.melrevia.web.interceptor;

import com.github.melrevia.util.ObjectUtils;
import com.github.melrevia.util.PrimitiveUtils;
import com.github.melrevia.web.interceptor.annotation.Idempotent;
import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 接口幂等拦截器
 */
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class RequestIdempotentInterceptor extends AbstractInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(RequestIdempotentInterceptor.class);

    /**
     * 5 * 1000 gives 5000 milliseconds, which is passed as the fallback beside the evaluated
     * expiry.
     */
    private static final long FIVE_SECONDS = 5 * 1000L;

    @Autowired
    private RedissonClient redissonClient;

    @Override
    @Around(value = "@annotation(com.github.melrevia.web.interceptor.annotation.Idempotent)")
    public Object invoke(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String methodName = methodSignature.toString().replace(" ", "_");
        Method target = methodSignature.getMethod();
        Idempotent annotation = target.getAnnotation(Idempotent.class);
        // 注解上的参数获取
        String[] paramNames = methodSignature.getParameterNames();
        Object[] args = joinPoint.getArgs();
        StandardEvaluationContext context = new StandardEvaluationContext();
        // Exposes each argument as a SpEL variable under its parameter name, so a lockKey of
        // "'order:' + #id" with id 42 evaluates to order:42.
        for (int i = 0; i < paramNames.length; i++) {
            context.setVariable(paramNames[i], args[i]);
        }
        ExpressionParser parser = new SpelExpressionParser();
        String lockKey = parser.parseExpression(annotation.lockKey()).getValue(context, String.class);
        // The expiry is also an expression, so a literal such as "3000" yields 3000.
        Long value = parser.parseExpression(annotation.expiredMillis()).getValue(context, Long.class);
        long expiredMillis = PrimitiveUtils.getValue(value, FIVE_SECONDS);
        logger.info("Request idempotent intercept method [{}] annotation [lockKey={}, expiredMillis={}] args [{}]",
                methodName, lockKey, expiredMillis, ObjectUtils.toString(filterArgs(args)));
        RLock rLock = redissonClient.getLock(lockKey);
        // Throws IllegalStateException if the key is already locked or tryLock cannot get it at
        // once. A wait time of 0 means the call never blocks, and the lease makes Redisson free
        // the lock by itself after expiredMillis even if this call hangs.
        Preconditions.checkState(!rLock.isLocked() && rLock.tryLock(0, expiredMillis, TimeUnit.MILLISECONDS),
                "当前有正在处理中的请求，请稍后重试！");
        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            logger.error("Request idempotent intercept method [{}] args [{}] error",
                    methodName, ObjectUtils.toString(filterArgs(args)));
            throw e;
        } finally {
            // The lease may have expired and another request may now hold the key, so unlocking is
            // skipped unless this thread owns the lock, because Redisson's unlock throws
            // otherwise.
            if (rLock.isHeldByCurrentThread()) {
                rLock.unlock();
            }
        }
    }

}
