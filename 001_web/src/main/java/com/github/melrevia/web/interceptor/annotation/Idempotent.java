/*
 * Marks a method for the idempotency aspect, and both members are SpEL expressions over the
 * method's parameters.
 */
package com.github.melrevia.web.interceptor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口幂等
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface Idempotent {

    String lockKey();

    // Lease in milliseconds.
    String expiredMillis();

}
