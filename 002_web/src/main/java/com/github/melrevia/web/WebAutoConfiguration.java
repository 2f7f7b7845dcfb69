package com.github.melrevia.web;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.melrevia.common.thread.ThreadPoolTaskExecutorBuilder;
import com.github.melrevia.common.util.JsonUtils;
import com.github.melrevia.web.filter.trace.CustomizedTraceInfo;
import com.github.melrevia.web.filter.trace.LogTraceServletFilter;
import com.github.melrevia.web.xss.HttpServletRequestXssFilter;

import java.util.List;
import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;

@Configuration
@ComponentScan(basePackages = {"com.github.melrevia.web"})
public class WebAutoConfiguration {

    @Bean
    public FilterRegistrationBean xssFilter() {
        FilterRegistrationBean<HttpServletRequestXssFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new HttpServletRequestXssFilter());
        registration.addUrlPatterns("/*");
        registration.setEnabled(Boolean.TRUE);
        registration.setName("httpServletRequestXssFilter");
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

        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jsonCustomizer() {
            SimpleModule simpleModule = new SimpleModule();
            simpleModule.addSerializer(Long.class, ToStringSerializer.instance);
            simpleModule.addSerializer(long.class, ToStringSerializer.instance);
            JavaTimeModule javaTimeModule = JsonUtils.getJavaTimeModule();
            return builder -> builder.modules(simpleModule, javaTimeModule)
                    .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                    .simpleDateFormat(JsonUtils.getDatetimeFormat());
        }
    }

    @Configuration
    static class AsyncExecutorConfiguration implements AsyncConfigurer {

        @Override
        public Executor getAsyncExecutor() {
            return new ThreadPoolTaskExecutorBuilder().threadNamePrefix("AsyncTaskExecutor-").build();
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            return new SimpleAsyncUncaughtExceptionHandler();
        }
    }

}
