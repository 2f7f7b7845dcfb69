package com.github.melrevia.web.interceptor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法级分布式锁注解，支持spel
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DistributedLock {

    /**
     * 锁标识
     *
     * @return 返回标识
     */
    String lockKey();

    /**
     * 锁过期毫秒数
     *
     * @return 过期毫秒数 default 5s
     * 锁过期时间需要大于业务执行时间，
     * 防止业务执行时间长锁过期导致数据不一致
     */
    String expiredMillis() default "5000";
}
