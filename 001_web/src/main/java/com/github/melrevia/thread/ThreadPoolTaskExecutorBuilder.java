/*
 * Fluently builds a Spring ThreadPoolTaskExecutor whose only custom setting is the thread name
 * prefix.
 */
package com.github.melrevia.thread;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * ThreadPoolTaskExecutor构建器
 */
public class ThreadPoolTaskExecutorBuilder {

    private String threadNamePrefix;

    public ThreadPoolTaskExecutorBuilder threadNamePrefix(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
        return this;
    }

    public ThreadPoolTaskExecutor build() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        // Creates the pool now, so the executor accepts tasks even when no container initializes
        // it.
        executor.initialize();
        return executor;
    }

}
