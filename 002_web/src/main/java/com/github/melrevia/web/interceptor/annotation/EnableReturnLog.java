package com.github.melrevia.web.interceptor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @program melrevia
 * @description 注解加在Controller方法上时打印返回值日志，
 * 也可通过{@code method.execution.isLogReturn}全局开启
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EnableReturnLog {
}
