/*
 * Around advice for methods annotated with DistributedLock: it evaluates the annotation's lockKey
 * and expiredMillis as SpEL against the call's arguments, takes a Redisson lock under that key
 * without waiting, runs the method, then releases the lock. If the key is already held, the call
 * is refused with IllegalStateException before the method runs. Release happens right after the
 * call, or, inside an active transaction, only when that transaction commits.
 */
package com.github.melrevia.web.interceptor;

import com.github.melrevia.web.interceptor.annotation.DistributedLock;
import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * @program melrevia
 * @description 分布式锁实现
 */
@Aspect
@Component
@SuppressWarnings({"NullableProblems"})
public class DistributedLockInterceptor extends AbstractInterceptor {

    private final static Logger logger = LoggerFactory.getLogger(DistributedLockInterceptor.class);

    @Autowired
    private RedissonClient redissonClient;

    @Override
    @Around("@annotation(com.github.melrevia.web.interceptor.annotation.DistributedLock)")
    public Object invoke(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String methodName = methodSignature.toShortString();
        Method target = methodSignature.getMethod();
        DistributedLock annotation = target.getAnnotation(DistributedLock.class);
        String[] names = methodSignature.getParameterNames();
        Object[] args = joinPoint.getArgs();

        // Each parameter becomes a SpEL variable by name, so a lockKey of 'order:' + #id with id
        // 42 evaluates to order:42.
        StandardEvaluationContext context = new StandardEvaluationContext();
        //方法运行时变量绑定
        for (int i = 0; i < names.length; i++)
            context.setVariable(names[i], args[i]);

        //SPEL 写法
        ExpressionParser parser = new SpelExpressionParser();
        String lockKey = parser.parseExpression(annotation.lockKey()).getValue(context, String.class);
        // The default "5000" is a numeric literal converted to 5000L; the expression may also
        // reference parameters.
        Long expiredMillis = parser.parseExpression(annotation.expiredMillis()).getValue(context, Long.class);

        Preconditions.checkArgument(StringUtils.isNotBlank(lockKey), "@DistributedLock 'lockKey' is null");
        Preconditions.checkNotNull(expiredMillis, "@DistributedLock 'expiredMillis' is null");

        RLock rLock = redissonClient.getLock(lockKey);
        // A wait time of 0 makes tryLock return false at once if the key is held, and isLocked
        // skips that call when the lock is already visibly held. The lease of expiredMillis lets
        // the lock expire even if it is never unlocked.
        Preconditions.checkState(!rLock.isLocked() && rLock.tryLock(0, expiredMillis, TimeUnit.MILLISECONDS),
                "当前有正在处理中的请求，请稍后重试");

        // The try starts only after acquisition, so a refused call never reaches the unlock in
        // finally.
        try {
            if (logger.isDebugEnabled())
                logger.debug("Get distributedLock with name '{}' expiredMillis '{}'", lockKey, expiredMillis);
            return joinPoint.proceed();
        } catch (Exception e) {
            logger.error("Intercepted method '{}' thrown exception args '{}'", methodName, argsToString(args));
            throw e;
        } finally {
            //事务中
            if (TransactionSynchronizationManager.isActualTransactionActive()) {
                // afterCommit runs only on commit, so the lock stays held until then; on rollback
                // this callback does not run and the lock lasts until its lease ends.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        try {
                            rLock.unlock();
                        } catch (Exception e) {
                            logger.error("Release lock thrown exception after transaction synchronization commit", e);
                        }
                    }
                });
            }
            //无事务
            else {
                try {
                    // Unlock failures are logged and swallowed so they never replace the method's
                    // result or exception.
                    rLock.unlock();
                } catch (Exception e) {
                    logger.error("Release lock thrown exception after performed", e);
                }
            }
        }
    }
}
