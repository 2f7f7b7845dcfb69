/*
 * Shared base for the around-advice aspects: subclasses implement invoke and use argsToString and
 * resultToString to build log text. Arguments become a string only after filterArgs drops nulls
 * and any value that is an instance of an ignored type, so requests, responses, sessions, binding
 * results and request entities never reach the log.
 */
package com.github.melrevia.web.interceptor;

import com.github.melrevia.util.ObjectUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.http.RequestEntity;
import org.springframework.validation.BindingResult;

/**
 * @program melrevia
 * @description 切面拦截器抽象
 */
public abstract class AbstractInterceptor {

    private final static Set<Class<?>> DEFAULT_IGNORE_CLASSES = Sets.newHashSet(HttpServletRequest.class,
            HttpServletResponse.class,
            HttpSession.class,
            BindingResult.class,
            RequestEntity.class);

    /**
     * Adds to the static set, so an addition made through any subclass changes filtering for every
     * interceptor from then on.
     */
    protected void addIgnoredClasses(Class<?>... clazz) {
        DEFAULT_IGNORE_CLASSES.addAll(Lists.newArrayList(clazz));
    }

    protected Object[] filterArgs(Object[] args) {

        // A null array yields an empty array, because Stream.of would throw on it.
        if (Objects.isNull(args))
            return new Object[0];

        // Nulls are removed first because arg.getClass() would throw on them; isAssignableFrom
        // also matches subtypes, so a container's own HttpServletRequest implementation is
        // dropped.
        return Stream
                .of(args)
                .filter(Objects::nonNull)
                .filter(arg -> DEFAULT_IGNORE_CLASSES.stream().noneMatch(clazz -> clazz.isAssignableFrom(arg.getClass())))
                .toArray(Object[]::new);
    }

    /**
     * HttpServletRequest对象等大型对象无需打印日志
     *
     * @param args 待过滤对象
     * @return 过滤后字符串
     */
    protected String argsToString(Object[] args) {
        return ObjectUtils.toString(filterArgs(args));
    }

    /**
     * 结果打印日志
     *
     * @param result 结果对象
     * @return 结果字符串
     */
    protected String resultToString(Object result) {
        return ObjectUtils.toString(result);
    }

    /**
     * 切面实现
     *
     * @param joinPoint 连接点
     * @return 返回原方法返回值
     * @throws Throwable 有异常抛出
     */
    public abstract Object invoke(ProceedingJoinPoint joinPoint) throws Throwable;
}
