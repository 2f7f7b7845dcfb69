package com.github.melrevia.web.interceptor;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.validation.BindingResult;

public abstract class AbstractInterceptor {

    /**
     * 默认忽略的类
     */
    private static final Set<Class<?>> DEFAULT_IGNORE_CLASSES = Sets.newHashSet(HttpServletRequest.class, HttpServletResponse.class, HttpSession.class, BindingResult.class);

    /**
     * 过滤不需要输出的参数
     */
    protected Object[] filterArgs(Object[] args) {
        if (Objects.nonNull(args)) {
            args = Stream.of(args).filter(Objects::nonNull).filter(arg -> DEFAULT_IGNORE_CLASSES.stream()
                    .noneMatch(clazz -> clazz.isAssignableFrom(arg.getClass()))).toArray(Object[]::new);
        }
        return args;
    }

    /**
     * 拦截处理
     *
     * @param joinPoint 切入点
     * @return 返回结果
     * @throws Throwable 异常
     */
    public abstract Object invoke(final ProceedingJoinPoint joinPoint) throws Throwable;

}
