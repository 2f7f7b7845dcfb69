package com.github.melrevia.web;

import ch.qos.logback.classic.helpers.MDCInsertingServletFilter;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.melrevia.thread.ThreadPoolTaskExecutorBuilder;
import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.web.filter.trace.CustomizedTraceInfo;
import com.github.melrevia.web.filter.trace.LogTraceServletFilter;
import com.github.melrevia.web.filter.xss.HttpServletRequestXssFilter;

import java.util.List;
import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ComponentScan("com.github.melrevia.web")
public class WebComponentAutoConfiguration {

    /**
     * 将请求信息写入日志MDC的过滤器
     */
    @Bean
    public FilterRegistrationBean mdcInsertingServletFilter() {
        FilterRegistrationBean<MDCInsertingServletFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new MDCInsertingServletFilter());
        registration.addUrlPatterns("/*");
        registration.setEnabled(Boolean.TRUE);
        registration.setName("MDCInsertingServletFilter");
        registration.setAsyncSupported(Boolean.TRUE);
        return registration;
    }

    /**
     * api接口xss攻击过滤器
     */
    @Bean
    public FilterRegistrationBean xssFilter() {
        FilterRegistrationBean<HttpServletRequestXssFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new HttpServletRequestXssFilter());
        registration.addUrlPatterns("/*");
        registration.setEnabled(Boolean.TRUE);
        registration.setName("HttpServletRequestXssFilter");
        registration.setAsyncSupported(Boolean.TRUE);
        return registration;
    }

    @Bean
    public FilterRegistrationBean logTraceServletFilter(List<CustomizedTraceInfo> customizedTraceInfos) {
        FilterRegistrationBean<LogTraceServletFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new LogTraceServletFilter(customizedTraceInfos));
        registration.addUrlPatterns("/*");
        registration.setEnabled(Boolean.TRUE);
        registration.setName("logTraceServletFilter");
        registration.setAsyncSupported(Boolean.TRUE);
        return registration;
    }

    @Configuration
    static class JacksonCustomizeConfiguration {
        /**
         * 自定义Jackson转换数据，Long转String，LocalDate转string
         */
        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jsonCustomizer() {
            // The serializer is registered for both the boxed Long class and the primitive long
            // type, so both render as strings. For example, 9007199254740993 is written as
            // "9007199254740993", which keeps digits that a JavaScript number cannot hold exactly.
            SimpleModule simpleModule = new SimpleModule();
            simpleModule.addSerializer(Long.class, ToStringSerializer.instance);
            simpleModule.addSerializer(Long.TYPE, ToStringSerializer.instance);

            JavaTimeModule javaTimeModule = JsonUtils.getJavaTimeModule();

            // modules adds the Long module and the java.time module from JsonUtils.
            // simpleDateFormat applies the JsonUtils pattern to java.util.Date values, while
            // JavaTimeModule handles the java.time types.
            return builder -> builder.modules(simpleModule, javaTimeModule)
                    // 禁止序列化日期为timestamps
                    .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                    .simpleDateFormat(JsonUtils.getDatetimeFormat());
        }
    }


    /**
     * AsyncConfigurer异步调用的线程池
     */
    @Configuration
    @ConditionalOnMissingBean(value = AsyncConfigurer.class, ignored = AsyncExecutorConfiguration.class)
    @EnableAsync(proxyTargetClass = true)
    static class AsyncExecutorConfiguration implements AsyncConfigurer {

        /**
         * The ignored attribute stops this class's own AsyncConfigurer bean from counting against
         * its condition, so only some other AsyncConfigurer bean disables it. Only the thread name
         * prefix is set here; pool sizes and queue settings come from
         * ThreadPoolTaskExecutorBuilder.
         */
        @Override
        public Executor getAsyncExecutor() {
            return new ThreadPoolTaskExecutorBuilder()
                    .threadNamePrefix("AsyncExecutor-")
                    .build();
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            return new SimpleAsyncUncaughtExceptionHandler();
        }
    }


}
